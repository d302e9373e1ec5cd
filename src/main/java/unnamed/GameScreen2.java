package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shazam.DisplayCanvas;

/**
 * Screen that records an audio sample, submits it for recognition
 * and shows the result or an error dialog.
 */

public final class GameScreen2 extends BaseScreen implements TaskListener
{
	static private volatile boolean debug = false;
	static private volatile boolean initialized = false;
	
	static private final int NETWORK_ERROR = 12;
	static private final int CONNECTION_ERROR = 13;
	static private final int LOAD_ERROR = 14;
	static private final int RETRY = 15;
	static private final int NOT_FOUND = 17;
	static private final int TOO_BUSY = 18;
	static private final int DONE = 19;
	
	private int state;
	
	private boolean test; // use bundled test sample
	private boolean recording;
	private boolean available;
	
	private AudioSample sample;
	
	private long requestId; // id of the recognition request, 0 until the service gives one
	private ResultsResponse results;
	
	private LoadingSpinner spinner;
	private Image spinnerBack;
	private Image frame;
	
	private AudioRecorder worker; // recorder or null
	private ServiceRequest task; // service task or null
	private DelayedAction delay; // timed action or null
	
	private int retryCount;
	
	/**
	 * These are cached lazily by loadClass on first use and shared across instances.
	 */
	private static Class playerScreenClass;
	private static Class helpScreenClass;
	
	// LIFECYCLE
	
	public GameScreen2()
	{
		super();
		debug = baseResources.getBoolean((short) 1793);
	}
	
	public final void onEnter(Hashtable ctx)
	{
		super.onEnter(ctx);
		
		spinnerBack = getImage((short) 0x7500);
		frame = getImage((short) 0x7501);
		
		resetSession();
		
		try 
		{
			// A missing or non-Boolean entry lands in the catch and falls back to recording.
			test = ((Boolean) ctx.get("useTestSample")).booleanValue();
		} 
		catch(Throwable t) 
		{
			test = false;
		}
		
		baseFooter.setRightText(getString((short) 0x1203));
		available = false;
		loadContent();
	}
	
	private void resetSession()
	{
		sample = null;
		requestId = 0;
        retryCount = 0;
		results = null;
		
		/* size spinner as a percentage of the smaller screen dimension */
		int sz = 0;
		
		// Uses the smaller screen side times a percentage property. For example, on 240x320 at 50
		// the size is 120.
		if(baseCanvas.getHeight() < baseCanvas.getWidth())
			sz = (baseCanvas.getHeight() * baseResources.getInt((short) 0x7510)) / 100;
		else
			sz = (baseCanvas.getWidth() * baseResources.getInt((short) 0x7510)) / 100;
		
		LoadingSpinner ls = new LoadingSpinner(AppConfig2.getSampleSeconds() * 1000, sz, frame);
		
		ls.setBackground(spinnerBack);
		ls.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseFooterTop-baseHeaderHeight);
		ls.setPadding(10, 10, 10, 10);
		ls.setStyle(baseResources.getSection((byte) 0x02));
		
		spinner = ls;
	}
	
	public final void onShowNotify()
	{
		super.onShowNotify();

		if(debug && worker != null)
		{
			AudioRecorder.recordEndTime = 0;
		}
	}
	
	public final void onHideNotify() throws InterruptedException
	{
		super.onHideNotify();
		
		if(debug)
			return;
		
		if(recording && worker != null)
		{
			/* synchronized terminate */
		
			recording = false;
			
			// The lock on the old worker is taken before the field is cleared. wait() releases the
			// lock until the recorder notifies that it has terminated.
			synchronized(worker)
			{
				worker.terminate();
				worker.wait();
				
				worker = null;
				
				if(!DisplayCanvas.resizing)
				{
					onMessage(4, null);
					onMessage(7, null);
				}
			}
		}				
		
		if(DisplayCanvas.resizing)
		{
			Worker.cancel(task);
			task = null;
		}
	}
	
	public final synchronized void onHide()
	{
		super.onHide();
		
		if(spinner != null)
			spinner.stop();
	}
	
	// RENDERING
	
	public final void paint(Graphics g)
	{
		super.paintBackground(g);
		
		// paint spinning view
		spinner.paint(g);
		
		// draw shared screen views
		paintViews(g);
	}
	
	/* ACTION */
	
	public final boolean onSelect(Object owner, Object info)
	{
		boolean handled = super.onSelect(owner, info);
		
		// Only the right soft key cancels, and only while work is running (available false). It
		// cancels both the recorder and the network task.
		if(!handled && owner.equals(baseFooter) && !available)
		{
			/* check cancellation event */
		
			if(TwoSidedItem.RIGHT.equals(info))
			{
				available = true;
				
				Worker.cancel(worker);
				worker = null;
				
				Worker.cancel(task);
				task = null;
				
				baseFooter.setRightText(null);
				baseFooter.applyBounds();
				
				baseCanvas.restart();
			}
		}
		
		if(owner.equals(baseFooter))
		{
			/* check dialog confirmation */
		
			if(basePendingAction == 4)
			{
				if(TwoSidedItem.LEFT.equals(info))
				{
					switch(state)
					{
					case NETWORK_ERROR:
					case CONNECTION_ERROR:
						loadContent();
						break;
						
					case LOAD_ERROR:
						startSession();
						break;
						
					case RETRY:
						startTask();
						break;
						
					case NOT_FOUND:
						startSession();
						break;
						
					case TOO_BUSY:
						resumeSession();
						break;
					}
					
					hideDialog();
				}
				
				else
				{
					baseCanvas.restart();
				}
			}
			
			else if(basePendingAction == 10)
			{
				if(state == DONE && !TwoSidedItem.LEFT.equals(info))
				{
					Hashtable v = new Hashtable();
						
					/* pass tag library */
					
					v.put("tagLibrary", AppConfig.getTagLibrary());
					v.put("tagLibIndex", new Integer(0));
					
					baseCanvas.setScreen(playerScreenClass==null ? (playerScreenClass = loadClass("unnamed.PlayerScreen")) : playerScreenClass, v, true);
				}
			}
		}
		
		return false;
	}
	
	protected final void onDialogClosed()
	{
		// A request id above zero means a bookmark was already received, so results are fetched
		// for that request rather than submitting the sample again.
		if(requestId > 0)
		{
			resumeSession();
		}
		
		else
		{
			startSession();
		}
	}
	
	/* handles event from load */
	
	private void loadContent()
	{
		resetSession();

		/* prepare audio sample */
		if(test)
		{
			baseHeader.setSlotText((byte) 1, getString((short) 0x1102));
			
			/* get resource synchronously */
			
			InputStream in = null;
			
			try
			{
				String name = AppConfig.getResources().getString((short) 0x5F1);
				
				in = AppConfig.getResources().getResource((short) 0x5F0).openStream();

				/* create loaded sample */
				sample = new AudioSample(name, in);

				spinner.start(1);
			
				startSession();
				
				return;
			}
			
			catch(IOException e)
			{
				/* fall back to recording */
			}
			
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(Throwable t)
					{
						// ignore
					}
					
					in = null;
				}
			}
		}
		
		/* 
		 * notify start of sampling 
		 */
		baseHeader.setSlotText((byte) 1, getString((short) 0x1101));

		/* read recording format settings */
		
		String format = AppConfig.getResources().getString((short) 0x400);
		
		boolean stopRecordOnFinish = AppConfig.getResources().getBoolean((short) 0x401);
		boolean stopPlayerOnFinish = AppConfig.getResources().getBoolean((short) 0x402);
		boolean pauseAfterRecord = AppConfig.getResources().getBoolean((short) 0x403);
		
		worker = new AudioRecorder(this, AppConfig2.getSampleSeconds(), false, format, stopRecordOnFinish, stopPlayerOnFinish, pauseAfterRecord);
		worker.start();
	}
	
	private void startTask()
	{
		/* start network service which handles configuration */
	
		task = RequestFactory.createRequest(this, null);
		task.requestConfig();
		
		task.start();
	}
	
	private void startSession()
	{
		baseHeader.setSlotText((byte) 1, getString((short) 0x1102));
		baseHeader.applyBounds();
		
		if(AppConfig2.needsRegistration())
		{
			/* register first */
			startTask();
		}
		
		else
		{
			/* start service to handle recognition */
			task = RequestFactory.createRequest(this, null);
		
			task.doRecognition(sample);
			task.start();
		}
	}
	
	private void resumeSession()
	{
		if(AppConfig2.needsRegistration())
		{
			/* register first */
			startTask();
		}
		
		else
		{
			/* retrieve the results of the known request */
			task = RequestFactory.createRequest(this, null);
	
			task.requestResults(requestId);
			task.start();
		}
	}
	
	/**
	 * Each call counts toward the limit of 2 general-error retries. DelayedAction later calls
	 * advance.
	 */
	private void retry()
	{
        retryCount++;
        
		delay = new DelayedAction(this, null);
		delay.start();
	}
	
	
	/* RESPONSE HANDLER */
	
	public final void onTaskEvent(Object owner, int id, Object info)
	{
		if(owner == worker)
		{
			onMessage(id, info);
		}
		
		else if(owner == task)
			switch(id)
		{
		case 9:
			if(info instanceof ServiceError)
			{
				ServiceError le = (ServiceError) info;
				
				// This branch sets state before the dialog, so its left key knows which retry to
				// run.
				if(!handleLoadError(le))
				{
					state = RETRY;
					
					showMessage(getString((short) 0x1140), 
								AppUtil.describe(le), false, le.isRecoverable());
				}
			}
			
			else if(info instanceof ConfigResponse)
			{
				/* update settings */
				AppConfig2.loadServerParams((ConfigResponse) info);
		
				/* account activation */
				if(!super.showAccountState())
				{
					if(AppConfig2.isSameModel())
					{
						/* continue to spotting */
						
						if(requestId > 0)
							resumeSession();
					
						else
							startSession();
					}
					
					else
					{
						/* bad model */
						
						showMessage(getString((short) 0x1140), getString((short) 0x1540), true, false);
				
					}
				}
			}
		
			else
				showMessage(getString((short) 0x1140), getString((short) 0x1542), true, false);
		
			break;
			
		case 10:
		case 12:
		case 14:
		{
			ErrorCodeException ex = (ErrorCodeException) info;
			
			if(!handleException(ex, true))
			{
				// This forces re-registration, only after initialization, instead of showing the
				// error.
				if(AppConfig.isRetryAllowed() && ex.canRetry())
				{
					/* force resending of registration token */
					
					AppConfig.disallowRetry();
					
					startTask();
				}
				
				else
				{
					state = LOAD_ERROR;
					
					showMessage(getString((short) 0x1140), 
								AppUtil.describe(ex), false, ex.isRecoverable());
				}
			}
			
			break;
		}
		
		case 11:
			if(info instanceof Bookmark)
			{
				AppConfig.allowRetry();
				
				Bookmark mark = (Bookmark) info;
				
				if(mark.isDone())
				{
					/* disallow further updates */
					
					AppConfig2.setEnabled(false);
				}
				
				/* keep the id of the request, which the bookmark carries as its time offset */
			
				requestId = mark.getTimeOffset();
				
				baseHeader.setSlotText((byte) 1, getString((short) 0x1103));
				baseHeader.applyBounds();
				
				// go resume session
				
				resumeSession();
			}
			
			else if(info instanceof ServiceError)
			{
				ServiceError le = (ServiceError) info;
				
				/* activate vibration notification */
				
				if(SettingsStore.isVibrationEnabled())
				{
					DeviceInfo.vibrate(200);
				}
				
				if(le.isRetryable())
				{
					/* re-authenticate if denied */
					
					startTask();
				}
				
				else if(le.isSevere())
				{
					/* disable further updates */
					
					AppConfig2.setEnabled(false);
					
					showIntentScreen(true, 12);
				}
				
				/* handle general client load error */
					
				else if(handleLoadError(le))
				{
					/*
					 * handled failed update
					 */
				}
				
				/* retry detection */
				
				else if(le.isGeneral() && retryCount < 2)
				{
					retry();
				}
				
				/* retry registration */
				
				else if(AppConfig.isRetryAllowed() && le.isInformational())
				{
					/* force resending of registration token */
					
					AppConfig.disallowRetry();
					
					/* retry */
					
					startTask();
				}
				
				/*
				 * failed detection
				 * check for network association
				 */
				
				else
				{
					// Network error codes lead to reloading content on confirm, and others restart
					// the session.
					state = ErrorCodeException.isNetworkCode(le.getErrorCode()) ? NETWORK_ERROR : NOT_FOUND;
					
					showMessage(getString((short) 0x1140), 
								AppUtil.describe(le), false, le.isRecoverable());
				}
			}
			
			else
				showMessage(getString((short) 0x1140), getString((short) 0x1542), true, false);

			break;
			
		case 13:
			if(info instanceof ResultsResponse)
			{
				AppConfig.allowRetry();
				
				results = (ResultsResponse) info;
				
				/* activate vibration notification */
			
				if(SettingsStore.isVibrationEnabled())
				{
					DeviceInfo.vibrate(500);
				}
		
				/* handle results */
			
				if(results.hasTracks())
				{
					/* update elapsed time and add to cache */
		
					Track track = results.getTrack(0);
					
					track.setTimestamp(System.currentTimeMillis());
					track.setLoaded(true);
					
					AppUtil.removeLongItems(track);
					
					RecordCache cache = AppConfig.getTagLibrary();
					
					boolean added = cache.saveEntry(track);
					
					cache.clearWindow();
					
					// Opens the tag library directly only if the track was newly saved and the
					// cache has room. Otherwise a confirmation is shown and state DONE lets that
					// dialog open the library.
					if(!cache.isFull() && added)
					{
						Hashtable v = new Hashtable();
					
						/* pass tag library */
					
						v.put("tagLibrary", AppConfig.getTagLibrary());
						v.put("tagLibIndex", new Integer(0));
					
						baseCanvas.setScreen(playerScreenClass==null ? (playerScreenClass = loadClass("unnamed.PlayerScreen")) : playerScreenClass, v, true);
					}
				
					else
					{
						showConfirm(!added);
						
						state = DONE;
					}
				}
			
				else
				{
					baseCanvas.setScreen(helpScreenClass==null ? (helpScreenClass = loadClass("unnamed.HelpScreen")) : helpScreenClass, true);
				}
		
			}
		
			else if(info instanceof ServiceError)
			{
				ServiceError le = (ServiceError) info;
			
				if(le.isRetryable())
				{
					startTask();
				}
			
				else if(handleLoadError(le))
				{
					/*
					 * handled update
					 */
				}
			
				// retry detection
				
				else if(le.isGeneral() && retryCount < 2)
				{
					retry();
				}
		
				/* retry registration */
				
				else if(AppConfig.isRetryAllowed() && le.isInformational())
				{
					/* force resending of registration token */
					
					AppConfig.disallowRetry();
					
					/* retry */
					
					startTask();
				}
				
				/*
				 * communication failure
				 */
				
				else
				{
					state = TOO_BUSY;
					
					showMessage(getString((short) 0x1140), 
								AppUtil.describe(le), false, le.isRecoverable());
				}
			}
		
			else
				showMessage(getString((short) 0x1140), getString((short) 0x1542), true, false);
		
			break;
		}
	}
	
	
	/* HANDLER OF RECORDER OPERATION */
	
	private void onMessage(int event, Object data)
	{
		switch(event)
		{
		case 1:
			break;
			
		case 2:
			// Test samples are not recorded, so the spinner is started in loadContent instead.
			if(!test && !recording)
			{
				recording = true;
				
				/* start spinner */
				
				spinner.start(0);
			}
			
			break;
			
		case 3:
			break;
				
		case 4:
			recording = false;
			
			break;
			
		case 5: // processed after audio sample is available
			
			/* activate vibration notification */
		
			if(SettingsStore.isVibrationEnabled())
			{
				DeviceInfo.vibrate(100);
			}
			
			sample = (AudioSample) data;
			worker = null;
			
			startSession();

			break;
			
		case 6:
		{
			ErrorCodeException ex = (ErrorCodeException) data;
		
			state = NETWORK_ERROR;
		
			showMessage(getString((short) 0x1140), 
						AppUtil.describe(ex), false, ex.isRecoverable());
			
			break;
		}
			
		case 7: // processed after recording completion

			if(spinner != null)
				spinner.stop();
	
			// In debug mode the recorder is left running, matching onShowNotify and onHideNotify,
			// which also skip teardown when debug is set.
			if(!debug && worker != null)
			{
				worker.terminate();
				
				try 
				{
					// This calls wait() without holding the worker's monitor, which throws
					// IllegalMonitorStateException. That exception is swallowed here.
					worker.wait();
				}
				
				catch(Exception e) {} // ignore
			}
			
			worker = null;
			state = CONNECTION_ERROR;
		
			showMessage(getString((short) 0x1140), getString((short) 0x1521)+ " " + 
						getString((short) 0x1570), false, true);
			
			break;
		}
    }
	
	/* DELAY HANDLER */
	
	static void advance(GameScreen2 screen)
	{
		// advance session
		
		if(screen.requestId > 0)
		{
			screen.resumeSession();
		}
		
		else
		{
			screen.startSession();
		}
	}
	
	private static Class loadClass(String className)
	{
	    try 
	    {
	        return Class.forName(className);
	    }
	    
	    catch(ClassNotFoundException e)
	    {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
