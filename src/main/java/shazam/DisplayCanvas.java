/*
 * Hosts one BaseScreen at a time on a full-screen canvas and forwards key, pointer, paint,
 * visibility and resize calls to it, ignoring any Throwable the screen throws. setScreen builds
 * screens by reflection from a Class and records each as a ScreenEntry on a history stack, which
 * goBack, goForward and putArgument then read and change. While a screen change runs, the
 * transitioning flag makes every input, paint and visibility callback return early, so no
 * half-built screen receives events. Width, height, the shown flag and the cached screen classes
 * are static, so every instance shares them.
 */
package shazam;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import unnamed.KeyCanvas;
import unnamed.TermsScreen;
import unnamed.BaseScreen;

public final class DisplayCanvas extends KeyCanvas {
    /**
     * True while setScreen, goBack or goForward is switching screens; setScreen clears it before
     * each of its returns.
     */
    private boolean transitioning = false;
    private BaseScreen currentScreen;
    /**
     * Stack of ScreenEntry objects. setScreen pushes an entry just before calling the new screen's
     * onEnter, so during onEnter that entry is the top one that putArgument writes to.
     */
    private Stack history = new Stack();
    /**
     * Pairs a release with a press seen by this canvas, so a release with no press before it is
     * dropped.
     */
    private boolean keyDown = false;
    /**
     * Static, and flipped only by showNotify and hideNotify, so each of them forwards to the
     * screen only on a real change of visibility.
     */
    private static boolean shown = false;
    public static volatile boolean resizing = false;
    /**
     * Cached size returned by the getWidth and getHeight overrides. The constructor sets it and
     * sizeChanged updates it.
     */
    private static int width;
    private static int height;
    /**
     * Loaded by name on first use and then reused.
     */
    private static Class<?> homeScreenClass;
    private static Class<?> termsScreenClass;

    public DisplayCanvas() {
        // Full-screen mode is set first, so the size read next is that of the full-screen area.
        super.setFullScreenMode(true);
        width = super.getWidth();
        height = super.getHeight();
    }

    /**
     * Forwards the translated key code and the game action. getGameAction may throw for a code the
     * platform does not know, and then -1 is passed. Exceptions from the screen are dropped so the
     * event thread keeps running.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        keyDown = true;
        if (transitioning) {
            return;
        }
        int translated = mapKeyCode(keyCode);
        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable t) {
            gameAction = -1;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onKeyPressed(translated, gameAction);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        if (transitioning) {
            return;
        }
        int translated = mapKeyCode(keyCode);
        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable t) {
            gameAction = -1;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onKeyRepeated(translated, gameAction);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        if (!keyDown) {
            return;
        }
        keyDown = false;
        if (transitioning) {
            return;
        }
        // A key code of 0 is not forwarded, but keyDown has already been reset above.
        if (keyCode == 0) {
            return;
        }
        int translated = mapKeyCode(keyCode);
        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable t) {
            gameAction = -1;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onKeyReleased(translated, gameAction);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        if (transitioning) {
            return;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onPointerDown(x, y);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        if (transitioning) {
            return;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onPointerRelease(x, y);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        if (transitioning) {
            return;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onPointerMove(x, y);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected final void paint(Graphics g) {
        if (transitioning) {
            return;
        }
        if (currentScreen != null) {
            try {
                currentScreen.paint(g);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * resizing stays true for the whole update. Only a screen whose prepareResize agrees gets
     * its layout resized.
     */
    public synchronized final void sizeChanged(int newWidth, int newHeight) {
        resizing = true;
        // The cached size is updated even when the current screen declines the resize.
        width = newWidth;
        height = newHeight;
        if (currentScreen != null) {
            if (currentScreen.prepareResize()) {
                BaseScreen.resize(newWidth, newHeight);
            }
        }
        resizing = false;
    }

    /**
     * Returns the size from the latest sizeChanged call, not the platform's current value.
     */
    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    @Override
    protected final void showNotify() {
        // Forwards only on a change from hidden to shown. A showNotify that repeats, such as the
        // one onResume sends through the midlet, therefore reaches the screen once.
        if (!transitioning && !shown) {
            shown = true;
            if (currentScreen != null) {
                try {
                    currentScreen.onShowNotify();
                } catch (Throwable t) {
                }
            }
        }
    }

    @Override
    protected final void hideNotify() {
        if (!transitioning && shown) {
            shown = false;
            if (currentScreen != null) {
                try {
                    currentScreen.onHideNotify();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * The entry gets a null argument table, so putArgument later has no table to fill for this
     * screen.
     */
    public synchronized final boolean setScreen(Class<?> screenClass, boolean replace) {
        return setScreen(screenClass, null, replace);
    }

    /**
     * Creates the screen with newInstance. If the class is not a BaseScreen or cannot be
     * instantiated, currentScreen and history stay as they were and false is returned. With
     * replace, the top history entry is popped first so the new entry takes its place; popping an
     * empty stack is ignored. Example: history [A, B] with replace and class C gives [A, C].
     */
    public synchronized final boolean setScreen(Class<?> screenClass, Hashtable args, boolean replace) {
        transitioning = true;
        BaseScreen newScreen = null;
        try {
            Object screen;
            if ((screen = screenClass.newInstance()) instanceof BaseScreen) {
                newScreen = (BaseScreen) screen;
            }
        } catch (Throwable t) {
        }
        if (newScreen != null) {
            // Order: the old screen gets onHideNotify and onHide before the new one enters, and
            // onShowNotify after it has entered.
            if (currentScreen != null) {
                try {
                    currentScreen.onHideNotify();
                } catch (Throwable t) {
                }
                try {
                    currentScreen.onHide();
                } catch (Throwable t) {
                }
            }
            try {
                if (replace) {
                    history.pop();
                }
            } catch (Throwable t) {
            }
            ScreenEntry entry = new ScreenEntry(screenClass, args);
            try {
                history.push(entry);
                newScreen.onEnter(entry.getArguments());
            } catch (Throwable t) {
                newScreen = null;
            }
        }
        if (newScreen == null) {
            transitioning = false;
            return false;
        }
        if (currentScreen != null) {
            try {
                currentScreen.onShowNotify();
            } catch (Throwable t) {
            }
        }
        currentScreen = newScreen;
        transitioning = false;
        // The repaint is requested only after transitioning is cleared, because paint returns
        // early while it is set.
        super.repaint();
        return (newScreen != null);
    }

    /**
     * Example: history [A, B, C] pops C and B, and recreating B pushes it back, leaving [A, B].
     * With fewer than two entries or a failed recreation, opens HomeScreen and returns
     * false.
     */
    public synchronized final boolean goBack() {
        Object prev;
        transitioning = true;
        try {
            try {
                // drop the current entry, then reopen the one below it
                history.pop();
                prev = history.pop();
                // replace is false here, so this call pushes the recreated entry back onto the
                // stack.
                boolean success = setScreen(((ScreenEntry) prev).getScreenClass(),
                        ((ScreenEntry) prev).getArguments(), false);
                if (!success)
                    throw new Exception("No previous screen");
                return true;
            } catch (Throwable t) {
                // Reached when history has fewer than two entries or the recreation fails.
                // HomeScreen's class is looked up once and then cached.
                setScreen(homeScreenClass == null ? (homeScreenClass = loadClass("unnamed.HomeScreen")) : homeScreenClass, null, false);
                return false;
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Recreates the screen on top of history and replaces its entry with a new one that has the
     * same class and argument table, so the stack depth does not change. Example: [A, B] becomes
     * [A, B'], where B' is a fresh B built with the same arguments. Returns false for an empty
     * history.
     */
    public synchronized final boolean goForward() {
        if (history.empty()) {
            return false;
        }
        transitioning = true;
        ScreenEntry entry = (ScreenEntry) history.peek();
        return setScreen(entry.getScreenClass(), entry.getArguments(), true);
    }

    /**
     * Values go into the top entry's table, so they reach onEnter when goBack or goForward
     * recreates that screen. Null values are skipped, and so is a call with no entry or with an
     * entry opened without an argument table.
     */
    public final void putArgument(Object key, Object value) {
        if (history == null || history.empty() || value == null) {
            return;
        }
        ScreenEntry entry;
        if ((entry = (ScreenEntry) history.peek()) == null || entry.getArguments() == null) {
            return;
        }
        entry.getArguments().put(key, value);
    }

    public final void clearHistory() {
        history.removeAllElements();
    }

    public final BaseScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Empties history, then opens TermsScreen again if the current screen is a TermsScreen, or
     * otherwise HomeScreen.
     */
    public final void restart() {
        history.removeAllElements();
        if (currentScreen instanceof TermsScreen) {
            Class<?> screen;
            if (termsScreenClass == null) {
                screen = loadClass("unnamed.TermsScreen");
                termsScreenClass = screen;
            } else {
                screen = termsScreenClass;
            }
            setScreen(screen, null, false);
        } else {
            Class<?> screen;
            if (homeScreenClass == null) {
                screen = loadClass("unnamed.HomeScreen");
                homeScreenClass = screen;
            } else {
                screen = homeScreenClass;
            }
            setScreen(screen, null, false);
        }
    }

    /**
     * Turns a missing class into an Error, so callers need no checked-exception handling. Each
     * caller stores the result, so the lookup by name runs only on first use.
     */
    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
