package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDP midlet class.<br />
 * <br />
 * The first time startApp() is called, onStart() is invoked; later calls
 * (resuming from pause) invoke onResume().<br />
 * <br />
 * On pauseApp(), onPause() is invoked.<br />
 * On destroyApp(), the MIDlet is quit.<br />
 * <br />
 * When the application's MIDP-specific Display is needed, use the getDisplay() method.<br />
 */
public abstract class Navigator extends MIDlet implements CommandListener {
    
    /**
     * Display.
     */
    private final Display display;
    
    /**
     * Flag indicates stat is starting (true) or resuming from pause (false).
     * Default value is true. Volatile for thread safety.
     */
    private volatile boolean starting;

    /**
     * Flag indicates if application is paused (true) or not (false).
     * Default value is false. Volatile for thread safety.
     */
    private volatile boolean paused;
    
    /**
     * Flag indicates if application is destroyed (true) or not (false).
     * Default value is false. Volatile for thread safety.
     */
    private volatile boolean destroyed;

	/**
	 * Class used for logging, loaded lazily.
	 */
	private static Class navigatorClass;    
    
    /**
     * Constructor.
     */
    public Navigator() {
        // The Display is fetched once at construction and reused by getDisplay().
        super();
        display = Display.getDisplay(this);
        starting = true;
        paused = false;
        destroyed = false;
    }
    
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected final void startApp() {
		// The first start initialises settings and calls onStart(). Later calls count as resumes
		// from pause.
		if(starting) {
			DeviceInfo.init(this);
			GcUtil.collect();
			try {
			    onStart();
			} catch(Throwable t) {
                // The logger class is resolved only when first needed and cached in a static
                // field.
                Log.error(navigatorClass == null ? (navigatorClass = loadClass("unnamed.Navigator")) : navigatorClass, "startROMElet failed - terminating", t);
				// If start-up fails the app quits, and starting stays true.
				quit();
				return;
			}
			// Cleared only after onStart() succeeds, so a failed start is never followed by
			// onResume().
			starting = false;
		} else {
			paused = false;
            onResume();
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected final void pauseApp() {
		// Set before onPause() runs, so the paused state holds even if onPause() throws.
		paused = true;
        try {
            onPause();
		} catch(Throwable t) {
            Log.error(navigatorClass == null ? (navigatorClass = loadClass("unnamed.Navigator")) : navigatorClass, "pauseROMElet failed - terminating", t);
			quit();   		    
		}
	}

	/**
	 * This method is called the first time the MIDlet's startApp() is called.
	 * This method should be used to start the UI.<br />
	 * <br />
	 * If it throws, the error is logged and the midlet quits.
	 */
	protected abstract void onStart();
    
    /**
     * Invoked when the application resumes from a paused state. By default, this
     * method does nothing. It is not called on the first start.
     */
    protected void onResume() {}   
    
    /**
     * Invoked when the application receives a pause instruction from the
     * application-management-software. By default, this method does nothing.
     */
    protected void onPause() {}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected final void destroyApp(boolean isUnconditional) {
		destroyed = true;
        // Tells the AMS the MIDlet is finished, whatever the value of isUnconditional.
        notifyDestroyed();
	}
	
	/**
	 * Returns declared MIDP Display object
	 * @return MIDP Display
	 */
	public final Display getDisplay() {
		return display;
	}
	
	/**
	 * Quits the application.
	 */
	public final void quit() {
		destroyed = true;
        destroyApp(true);
	}

	/**
	 * Any command sent to this listener quits the application.
	 */
	public void commandAction(Command command, Displayable displayable) {
		quit();
	}
	
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes an Error, which the Throwable handlers in startApp() and
			// pauseApp() do not protect against.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
