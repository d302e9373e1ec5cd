/*
 * Drives a product-catalog screen as a numbered state machine. It loads user details or
 * configuration through ServiceRequest workers, shows the primary product's description, and steps
 * through subscribe, unsubscribe, outcome and retry dialogs. setState shows each state's dialog or
 * text and may start a worker. Worker results arrive on other threads in onTaskEvent, which picks
 * the next state from the catalog, _action and _oldState. User choices reach onResult, which maps
 * the current state to the next one. _lock guards _worker, _state and the text field, and onHide
 * sets _finished so that late events are dropped.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends BaseScreen implements TaskListener {
	
	/**
	 * These are the catalog's first primary and first secondary products. _pp drives subscribing
	 * (state 17) and _sp drives unsubscribing (state 14).
	 */
	private ProductInfo _pp;
	private ProductInfo _sp;
	private SourceCatalog _catalog;
	private boolean _resume;
	/**
	 * Chooses what the next catalog shows: 1 and 2 give a subscribe or unsubscribe outcome, and 0
	 * gives the description. It is reset to 0 once used.
	 */
	private int _action;
	
	private boolean _isSubscription;
	/**
	 * Static and cleared by clearResumeFlag. While set, the next catalog skips the _action outcome
	 * and goes straight to state 17 or 12.
	 */
	private static boolean _wait;
	
	/**
	 * Serialises worker replacement, state changes, key handling and event delivery, which come
	 * from both the UI thread and worker threads.
	 */
	private Object _lock = new Object();
	private ServiceRequest _worker;
	
	private RichTextField _text;
	private StallWatchdog _watchdog;
	
	private String _url = null;
	private volatile boolean _finished = false;
    /**
     * Holds the last of states 11, 12, 14 or 17 that was shown, so it can be resumed after a
     * dialog closes or the configuration reloads.
     */
    private int _oldState;
    private int _state;
	
    /**
     * Passed to requestUserDetails and cleared when the description is shown, so later reloads
     * don't target it again.
     */
    private String _landingUrl = null;
	
	
	/**
	 * The argument is ignored; the method only clears the shared _wait flag.
	 */
	public static void clearResumeFlag(boolean ignored) {
		_wait = false;
	}
	
	public final void onEnter(Hashtable param) {
		super.onEnter(param);
		
		// When flag A is set it is cleared, and _action becomes 1 if flag C is set, otherwise 2,
		// so the first catalog shows that outcome.
		_resume = AppConfig2.isFlagA();
		if (_resume) {
			AppConfig2.clearFlagA();
			_action = AppConfig2.isFlagC() ? 1 : 2;
		} else {
			_action = 0;
		}
		
		// An empty service URL is stored as null before it reaches RequestFactory.
		_url = AppConfig.getResources().getString((short) 1028);
		if(_url.length() <= 0)
			_url = null;
		
		baseHeader.setSlotText((byte) 1, getString((short) 4362));
		baseFooter.setLeftText(null);
		baseDataLoaded = false;

		_text = addPanel(this, true);
		_text.updateLayout();
		
		if (baseResources.getBoolean((short) 1792)) {
			_watchdog = new StallWatchdog(this);
			_watchdog.start();
		}
		
		_landingUrl = (String) param.get("intentScreen");
        // The literal "-meh-" is treated the same as having no landing screen.
        if("-meh-".equalsIgnoreCase(_landingUrl)) _landingUrl = null;
        startIntentLoad();
	}
	
	public final void onShowNotify() {
		super.onShowNotify();
		
		// an external product page was opened: reload the catalog
		if (_state == 17 && _pp != null && _pp.hasAcceptUrl()) {
			_action = 1;	
			AppConfig2.markDone();
			startIntentLoad();
			return;
		}
		
		// Returning after the secondary product's URL was launched likewise reloads, this time
		// with _action 2.
		if (_state == 14 && _sp != null && _sp.hasAbsoluteUrl()) {
			_action = 2;	
			AppConfig2.markDone();
			startIntentLoad();
		}
	}
	
	public final synchronized void onHide() {
		super.onHide();

		if (_text != null) {
			baseScreenStack.remove(_text);
			_text.stopWorker();
		}
		
		// The worker is terminated and _finished is set under the same lock as onTaskEvent. An
		// event already past the source check then sees _finished and returns.
		synchronized (_lock) {
			if (_worker != null) _worker.terminate();
			_finished = true;
		}
		
		if (_watchdog != null) {
			_watchdog.terminate();
			_watchdog = null;
		}
		
		hideDialog();
	}
	
	public final void paint(Graphics g) {
		// draw background
		super.paintBackground(g);
		
		// draw components
		_text.paint(g);
		
		// draw dialogs and messages
		paintViews(g);
	}
	
	public final boolean onKeyPressed(int keyCode, int gameAction) {
		if (super.onKeyPressed(keyCode, gameAction)) return true;
		
		// Keys not consumed by the base screen go to the text field under _lock, so they never
		// interleave with setState rewriting its text.
		synchronized (_lock) {
			return _text.keyPressed(keyCode, gameAction);
		}
	}
	
	public final boolean onKeyRepeated(int keyCode, int gameAction) {
		if (super.onKeyRepeated(keyCode, gameAction)) return true;
		
		synchronized (_lock) {
			return _text.keyRepeated(keyCode, gameAction);
		}
	}
	
	public final boolean onKeyReleased(int keyCode, int gameAction) {
		if (super.onKeyReleased(keyCode, gameAction)) return true;
		
		synchronized (_lock) {
			return _text.keyReleased(keyCode, gameAction);
		}
	}
	
	public final boolean onSelect(Object item, Object action) {
		// check dialog first
		if (super.onSelect(item, action)) {
			onResult(TwoSidedItem.LEFT.equals(action));
			return true;
		}
		
		// then check interactive components
		if (item.equals(baseFooter)) {
			onResult(TwoSidedItem.LEFT.equals(action));
			return true;
		}
		
		if (item.equals(_text)) {
			SelectableLabel obj = (SelectableLabel) action;
			String field = obj.getAttributeName();
			String value = obj.getAttributeValue();
			field = field == null ? null : field.toLowerCase();
			value = value == null ? null : value.toLowerCase();
			if ("href".equals(field)) {
				if (value.startsWith("action://") && value.length() > 9) {
					value = value.substring(9);
					logEvent(this, new StringBuffer("Link with action: ").append(value).toString());
				} else {
					if (!(value.startsWith("http://") || value.startsWith("https://"))) value = "http://" + value;
					baseMidlet.launchUrl(value);
				}
			} else if ("name".equals(field)) {
				if ("terms use".equals(value)) {
					baseMidlet.launchUrl(AppUtil.buildTermsUrl());
				} else if ("terms payment".equals(value) && _pp.hasPaymentUrl()) {
					baseMidlet.launchUrl(_pp.getPaymentUrl());
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	protected final void onDialogClosed() {
		// Resumes from the last saved main state. setState ignores a state equal to the current
		// one, so restoring 14 or 17 repeats its launch or request only if the screen has moved to
		// another state.
		switch (_oldState) {
			case 11: {
				// startIntentLoad sets state 11 again; that second call is a no-op.
				setState(11);
				startIntentLoad();
				break;
			}
			case 14:
			case 17: {
				// restore pre-menu state
				setState(_oldState);
				break;
			}
			default: {
				setState(retryState());
				showMessage(getString((short) 4416), getString((short) 5440), true, false);
				break;
			}
		}
	}
	
	// maps a state to the state that offers to retry it
	private int retryState() {
		switch (_state) {
			case 1: return 2;
			case 11: return 19;
			case 14: return 21;
			case 17: return 20;
			// A state with no retry maps to -1. setState stores it but shows nothing for it, so
			// only the message appears.
			default: return -1;
		}
	}
	
	private void setState(int state) {
		synchronized (_lock) {
			// Re-entering the current state is ignored, so each state's dialog or request runs
			// once per change.
			if (state == _state) return;
			_state = state;
			
			switch (_state) {
				case 11: {
					showDialog((short) 10,
							getString((short) 4362),
							getString((short) 5888), null, null, null, null,
							getString((short) 4611));
					
					// save currently shown state
					_oldState = _state;
					break;
				}
				case 12: {
					hideDialog();
					basePendingAction = 10;
					
					_landingUrl = null;

					// update menu items
					baseFooter.setRightText(getString((short) 4619));
					((Canvas) baseCanvas).repaint();
					
					StringBuffer buf = new StringBuffer();
					// The text is built as markup: first the subtitle, then the primary
					// description. The description is left out in AppConfig2 state four or zero,
					// and a blank one counts as none. formatText is applied only to these
					// paragraphs; the button tags are appended afterwards.
					if (StringUtil.isNotEmpty(_catalog.getSubtitle())) {
						buf.append(_catalog.getSubtitle())
							.append("<br/><br/>");
					}
					String description = _pp == null ? null : _pp.getDescription();
					if (description != null && description.trim().length() == 0) {
						description = null;
					}
					if (!AppConfig2.isStateFour() && !AppConfig2.isStateZero()
							&& StringUtil.isNotEmpty(description)) {
						buf.append(description)
							.append("<br/><br/>");
					}
					description = RichTextField.formatText(buf.toString(), null);
					
					if (AppConfig.hasTermsUrl()) {
						description += "<button name=\"terms use\">" 
								+ getString((short) 5154) 
								+ "</button><br/>";
					}
	
					// The left footer action depends on the configured state. In state four it
					// appears only when _sp passes isUrlSet. In state zero it is left unchanged.
					// Otherwise it is set, and the payment-terms button may be added.
					if (AppConfig2.isStateFour()) {
						if (_sp != null && _sp.isUrlSet()) {
							baseFooter.setLeftText(getString((short) 5153));
						}
					} else if (!AppConfig2.isStateZero()) {
						// payment details
						if (_pp != null && _pp.hasTerms() && _pp.hasPaymentUrl()) {
							description += "<button name=\"terms payment\">" 
									+ getString((short) 5155) 
									+ "</button>";
						}
						
						// update menu items
						baseFooter.setLeftText(getString((short) 5152));
					}
					
					_text.setText(description);
					_text.applyBounds();
					
					_oldState = _state;
					break;
				}
				case 13: {
					showDialog((short) 10,
							getString((short) 4364),
							getString((short) 5890), null, null, null,
							getString((short) 5120),
							getString((short) 5121));
					break;
				}
				case 14: {
					// save currently shown state
					_oldState = _state;

					// product with an absolute url: open it externally
					if (_sp.hasAbsoluteUrl()) {
						boolean opened = baseMidlet.launchUrl(_sp.getUrl());
						AppConfig2.setFlags(opened, false);
						AppConfig2.markDone();
						_action = 2;
						break;
					}
	
					showDialog((short) 10,
							getString((short) 4364),
							getString((short) 5894), null, null, null, null,
							null);
					
					// When registration is needed, the configuration is loaded first; event 9 then
					// restores state 14 through _oldState and repeats this branch. startLoading
					// calls setState while _lock is held, which Java's reentrant monitors allow.
					if (AppConfig2.needsRegistration()) {
						startLoading();
					} else {
						_worker = RequestFactory.createRequest(this, _url);
						_worker.unsubscribeUser();
						_worker.start();
					}
					break;
				}
				case 15: {
					showDialog((short) 10,
							getString((short) 4364),
							getString((short) 5892), null, null, null, null,
							getString((short) 4619));
					break;
				}
				case 17: {
					// save currently shown state
					_oldState = _state;
					
					// This mirrors state 14 for the primary product's accept URL, with _action 1.
					if (_pp.hasAcceptUrl()) {
						boolean opened = baseMidlet.launchUrl(_pp.getAcceptUrl());
						AppConfig2.setFlags(opened, true);
						AppConfig2.markDone();
						_action = 1;
						break;
					}

					showDialog((short) 10,
								null,
								getString(_isSubscription ? (short) 5893 : (short) 5897),
								null, null, null, null, null);

					if (AppConfig2.needsRegistration()) {
						startLoading();
					} else {
						_worker = RequestFactory.createRequest(this, _url);
						_worker.subscribeUser(_pp.getTitle());
						_worker.start();
					}
					break;
				}
				case 18: {
					showDialog((short) 10,
							null,
							getString(_isSubscription ? (short) 5891 : (short) 5898), null, null, null,
							null, getString((short) 4619));
					break;
				}
				case 22: 
				case 23: {
					showDialog((short) 10,
							null,
							getString(_state == 22 ? (_isSubscription ? (short) 5895 : (short) 5899) : (short) 5896), null, null, null,
							null, getString((short) 4619));
					break;
				}
			}
		}
	}
	
	private void startLoading() {
		// The configuration response comes back as event 9, which resumes from _oldState.
		setState(1);
			
		// load configuration
		_worker = RequestFactory.createRequest(this, _url);
		_worker.requestConfig();
		_worker.start();
	}
	
	/**
	 * Shows the loading dialog (state 11) and requests user details for _landingUrl, loading the
	 * configuration first when registration is needed. The catalog comes back as event 7.
	 */
	private void startIntentLoad() {
        setState(11);
        
        // load configuration first if needed
        if (AppConfig2.needsRegistration()) {
            startLoading();
        } else {
            _worker = RequestFactory.createRequest(this, _url);
            _worker.requestUserDetails(_landingUrl);
            _worker.start();
        }
	}
	
	private void onResult(boolean result) {
		// With basePendingAction 4 the choice answers a retry prompt. Yes retries the step behind
		// retry state 2, 19, 20 or 21. No returns to the description (12), or leaves the screen
		// from states 2 and 19.
		if (basePendingAction == 4) {
			// select action based on result and state
			if (result) {
				switch (_state) {
					case 2: {
						startLoading();
						break;
					}
					case 19: {
						startIntentLoad();
                        break;
					}
					case 20: {
						setState(17);
						break;
					}
					case 21: {
						setState(14);
						break;
					}
					default: {
						baseCanvas.goBack();
						break;
					}
				}
			} else {
				if (_state != 2 && _state != 19) {
					setState(12);
				} else {
					baseCanvas.goBack();
				}
			}
			
			return;
		}
		
		switch (_state) {
			case 12: {
				if (!result) {
					// cancel loading
					synchronized (_lock) {
						if (_worker != null) _worker.terminate();
					}
					baseCanvas.goBack();
					break;
				}
				// Accepting the description leads to unsubscribing in state four: to 13, or
				// straight to 14 when _sp has an absolute URL. In any state other than zero it
				// leads to subscribing (17). In state zero nothing happens.
				if (AppConfig2.isStateFour()) {
					setState(_sp.hasAbsoluteUrl() ? 14 : 13);
				} else if (!AppConfig2.isStateZero()) {
					setState(17);
				}
				break;
			}
			// 13 is a confirmation: yes proceeds to 14, and no returns to the description.
			case 13: {
				if (result) {
					setState(14);
				} else {
					setState(12);
				}
				break;
			}
			case 14:
			case 17: {
				// Accepting while a subscribe or unsubscribe is pending abandons that worker and
				// reloads from the intent step.
				if (result) {
					// start loading
					_worker.terminate();
					startIntentLoad();
				} else {
					// cancel loading
					synchronized (_lock) {
						if (_worker != null) _worker.terminate();
					}
					baseCanvas.goBack();
				}
				break;
			}

			// messages
			case 15:
			case 18: {
				baseCanvas.goBack();
				break;
			}
			case 22:
			case 23: {
				setState(12);
				break;
			}
			default: {
				// cancel loading
				synchronized (_lock) {
					if (_worker != null) _worker.terminate();
				}
				baseCanvas.goBack();
				break;
			}
		}
	}
	
	/**
	 * Events 1 to 3 update the dialog. Event 7 brings the catalog or a service outcome, event 9
	 * the configuration, and events 8 and 10 an ErrorCodeException.
	 */
	public final void onTaskEvent(Object source, int id, Object param) {
		// Compared under the lock, so events from a worker that has since been replaced are
		// ignored.
		synchronized (_lock) {
			if (source != _worker) return;
			if (_finished) return;
			
			switch (id) {
				case 1: {
					setDialogProgress(((Integer) param).intValue());
					break;
				}

				case 2: {
					setDialogSelection(((Integer) param).intValue());
					break;
				}

				case 3: {
					refreshDialog();
					break;
				}
				case 7: {
					if (param instanceof ServiceError) {
						ServiceError error = (ServiceError)param;
						// A retryable ServiceError reloads the configuration instead of being
						// reported.
						if (error.isRetryable()) {
							startLoading();
							break;
						}
						
						// The retry state and message are shown only when handleLoadError returns
						// false.
						if (!handleLoadError(error)) {
							setState(retryState());
							showMessage(getString((short) 4416), AppUtil.describe(error), false, error.isRecoverable());
						}
					} else if (param instanceof SourceCatalog) {
						AppConfig.disallowRetry();

						_catalog = (SourceCatalog) param;

						// store session in config
						AppConfig2.applySession(_catalog);

						// assign products
						_pp = _catalog.getFirstPrimary();
						_sp = _catalog.getFirstSecondary();
						
						// A catalog without a primary product leaves the screen.
						if (_pp == null) {
							baseCanvas.goBack();
							break;
						}
						
						_isSubscription = _pp.isSubscription();
						
						if (_wait) {
							_wait = false;
							if (_pp != null && _pp.hasAcceptUrl()) {
								hideDialog();
								setState(17);
							} else {
								setState(12);
							}
							break;
						}

						// _action 1 gives state 18 in state four and 22 otherwise; _action 2 gives
						// 23 in state four and 15 otherwise. For example, after a subscribe page
						// in a configuration other than state four, the reload shows 22.
						switch (_action) {
							case 1: {
								// reset state
								_action = 0;

								setState(AppConfig2.isStateFour() ? 18 : 22);
								break;
							}
							case 2: {
								// reset state
								_action = 0;
								
								setState(!AppConfig2.isStateFour() ? 15 : 23);
								break;
							}
							default: {
								// initial state
								setState(12);
								break;
							}
						}
					} else if (param instanceof ResumeEvent) {
						AppConfig.disallowRetry();
						_action = 2;
						AppConfig2.markDone();

						startIntentLoad();
					} else if (param instanceof RestartEvent) {
						AppConfig.disallowRetry();
						_action = 1;
						AppConfig2.markDone();

						startIntentLoad();
					} else {
						showMessage(getString((short) 4416), getString((short) 5442), true, false);
					}
					break;
				}
				case 9: {
					if (param instanceof ServiceError) {
						ServiceError error = (ServiceError)param;
						if (!handleLoadError(error)) {
							setState(retryState());
							showMessage(getString((short) 4416), AppUtil.describe(error), false, error.isRecoverable());
						}
					} else if (param instanceof ConfigResponse) {

						// load configuration to check for other params
						AppConfig2.loadServerParams((ConfigResponse) param);
						// Unless showAccountState takes over, a same-model configuration resumes
						// _oldState as onDialogClosed does; otherwise the retry state and message
						// follow. _state is 1 here because of startLoading, so the setState(11)
						// inside startIntentLoad is not skipped.
						if(!showAccountState()) {
							if(AppConfig2.isSameModel()) {
								switch (_oldState) {
									case 11: {
										startIntentLoad();
                                        break;
									}
									case 14:
									case 17: {
										// restore pre-menu state
										setState(_oldState);
										break;
									}
									default: {
										setState(retryState());
										showMessage(getString((short) 4416), getString((short) 5440), true, false);
										break;
									}
								}
							} else {
								setState(retryState());
								showMessage(getString((short) 4416), getString((short) 5440), true, false);
							}
						}
					} else {
						showMessage(getString((short) 4416), getString((short) 5442), true, false);
					}
					break;
				}

				case 8:
				case 10: {
					ErrorCodeException e = (ErrorCodeException) param;
					if(!handleException(e, true)) {
						// A retryable exception, while a retry is allowed, reloads the configuration.
						// Otherwise the retry menu is shown.
						if (AppConfig.isRetryAllowed() && e.canRetry()) {
							AppConfig.allowRetry();
							startLoading();
							break;
						}

						setState(retryState());
						showMessage(getString((short) 4416), AppUtil.describe(e), false, e.isRecoverable());
					}
					break;
				}
			}
		}
	}
	
}
