/*
 * Shows a track's lyrics as rich text, optionally headed by a button that opens the player for
 * that track, with an image panel that can appear above the text. onEnter reads the title, track
 * and link flag from the parameters and sets up the text view. It then either renders lyrics the
 * track already holds or starts a lyrics request under a progress dialog. Request results come
 * back through onTaskEvent by event kind: lyrics are stored on the track and rendered, while
 * errors either retry through a config request or open an error dialog whose retry button repeats
 * the request named by retryAction. The lock guards overlayView, textView and activeView, which
 * paint, key handling, onHide and onImageLoaded all read or change.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LyricsTextScreen extends BaseScreen
		implements TaskListener, EventListener {

	private Balloon overlayView;
	private RichTextField textView;
	private ListenableWidget activeView;
	private Object lock = new Object();
	private Track track;
	private Boolean linkToTrack;
	private ServiceRequest loader;
	// request to repeat when the user retries from the error dialog
	private int retryAction;
	private volatile boolean closing = false;
	private static Class playerScreenClass;

	@Override
	public final void onEnter(final Hashtable params) {
		String title = "";

		super.onEnter(params);
		this.baseScreenId = 33;
		try {
			// Each value is read twice, first behind a null check on params and then without one;
			// when params is null the second read throws NullPointerException, which the empty
			// catch swallows, leaving the field unchanged.
			title = (String) ((params != null) ? params.get("lyricsTitle")
					: null);
			if (title == null) {
				title = (String) params.get("lyricsTitle");
			}
			track = (Track) ((params != null) ? params.get("lyricsTrack") :
				null);
			if (track == null) {
				track = (Track) params.get("lyricsTrack");
			}
			linkToTrack = (Boolean) ((params != null) ? params.get(
				"lyricsLinkToTrack") : null);
			if (linkToTrack == null) {
				linkToTrack = (Boolean) params.get("lyricsLinkToTrack");
			}
		} catch (Throwable t) {
		}
		if (title == null) {
			title = "";
		}
		// Defaults to false so showLyricsText can call booleanValue without a null check.
		if (linkToTrack == null) {
			linkToTrack = new Boolean(false);
		}
		// Header slot 1 shows the title, and only the right footer button is labelled, which
		// onSelect maps to going back.
		baseHeader.setSlotText((byte) 1, title);
		baseFooter.setLeftText(null);
		baseFooter.setRightText(getString((short) 4619));
		baseDataLoaded = false;
		// The text view starts at full content height; onImageLoaded shrinks it when a panel is
		// added above it.
		textView = addPanel(this, false);
		textView.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseContentHeight);
		textView.updateLayout();
		baseScreenStack.add(textView, 0);
		// The text view holds focus first, so key events go to it until focus moves up to the
		// panel.
		activeView = textView;
		// Lyrics are fetched only when the track has no lyrics yet; otherwise the cached text is
		// rendered directly. A null track throws here, because the try above swallowed the missing
		// parameter.
		if (track.getLyrics() == null) {
			startTrackLoad();
		} else {
			showLyricsText();
		}
		// Asks for the advert of this screen id.
		EventTracker.track(this, baseScreenId, 0L, 400L);
	}

	@Override
	public final synchronized void onHide() {
		super.onHide();
		if (textView != null) {
			baseScreenStack.remove(textView);
			// The worker is stopped only after the view leaves the screen stack.
			textView.stopWorker();
		}
		// Setting closing under the lock stops onImageLoaded from attaching a new panel after the
		// screen has been hidden.
		synchronized (lock) {
			if (loader != null) {
				loader.terminate();
			}
			closing = true;
			if (overlayView != null) {
				baseScreenStack.remove(overlayView);
			}
		}
	}

	public final void paint(final Graphics g) {
		super.paintBackground(g);
		synchronized (lock) {
			// Both views are painted under the lock, so onImageLoaded cannot swap or remove the
			// panel mid-paint; the base views are painted afterwards by paintViews.
			if (overlayView != null) {
				overlayView.paint(g);
			}
			if (textView != null) {
				textView.paint(g);
			}
		}
		paintViews(g);
	}

	public final boolean onKeyPressed(final int keyCode, final int gameAction) {
		// The base class sees each key first, and a true result stops the view from getting it.
		if (super.onKeyPressed(keyCode, gameAction)) {
			return true;
		}
		if (activeView != null) {
			return activeView.keyPressed(keyCode, gameAction);
		}
		return false;
	}

	public final boolean onKeyRepeated(final int keyCode, final int gameAction) {
		if (super.onKeyRepeated(keyCode, gameAction)) {
			return true;
		}
		if (activeView != null) {
			return activeView.keyRepeated(keyCode, gameAction);
		}
		return false;
	}

	public final boolean onKeyReleased(final int keyCode, final int gameAction) {
		if (super.onKeyReleased(keyCode, gameAction)) {
			return true;
		}
		if (activeView == null) {
			return false;
		}

		synchronized (lock) {
			// DOWN from a panel moves focus back down to the text; UP from the text moves focus up to
			// the panel. Moving up happens only when the text is scrolled to the
			// top and has no link selected.
			if ((activeView instanceof Balloon)
					&& (gameAction == Canvas.DOWN)) {
				// Taking the same lock again is re-entrant, so this inner block adds no extra
				// exclusion.
				synchronized (lock) {
					overlayView.setSelected(false);
					overlayView.applyBounds();
					textView.setActive(true);
					textView.applyBounds();
					activeView = textView;
				}
				return true;
			} else if ((activeView instanceof RichTextField)
					&& (gameAction == Canvas.UP) && (overlayView != null)
					&& !textView.hasAhead() && !textView.hasPreviousFocus()) {
				synchronized (lock) {
					textView.setActive(false);
					textView.applyBounds();
					overlayView.setSelected(true);
					overlayView.applyBounds();
					activeView = overlayView;
				}
				return true;
			} else {
				return activeView.keyReleased(keyCode, gameAction);
			}
		}
	}

	public final boolean onSelect(final Object sender, final Object data) {
		if (super.onSelect(sender, data)) {
			return true;
		}

		synchronized (lock) {
			// A selection on the image panel opens the selected item's location through the
			// midlet.
			if (sender == overlayView) {
				Item item = (Item) data;

				baseMidlet.launchUrl(item.getLocation());
				return true;
			}
		}

		if (sender.equals(baseFooter)) {
			if (TwoSidedItem.RIGHT.equals(data)) {
				baseCanvas.goBack();
			} else if (TwoSidedItem.LEFT.equals(data)) {
				// The left footer button replays a release of FIRE, which falls through to the
				// active view's keyReleased.
				onKeyReleased(0, Canvas.FIRE);
			}
		} else if (sender.equals(baseDialog)) {
			// 11 is the dialog id startTrackLoad passes to showDialog, so dismissing that dialog
			// cancels the lyrics request and leaves the screen.
			if (basePendingAction == 11) {
				loader.terminate();
				baseCanvas.goBack();
			} else if (basePendingAction == 4) {
				int index = ((Integer) data).intValue();

				// Only the first button of a two-button error dialog retries; retryAction picks
				// which request to repeat.
				if ((baseDialog.getItemCount() == 2) && (index == 0)) {
					switch (retryAction) {
						case 20:
							startTrackLoad();
							break;
						case 21:
							startLoading();
							break;
					}
				}
			}
			// Every dialog selection closes the dialog, after any retry has been started.
			hideDialog();
		} else if (sender == textView) {
			// Links in the text are matched on their lowercased attribute name and value, so case
			// does not matter.
			SelectableLabel link = (SelectableLabel) data;
			String text = link.getAttributeName();
			String alt = link.getAttributeValue();

			if (text != null) {
				text = text.toLowerCase();
			}
			if (alt != null) {
				alt = alt.toLowerCase();
			}
			if ("name".equals(text) && "track".equals(alt)) {
				Hashtable record = new Hashtable();

				// The player receives a one-element library holding this track, and index 0
				// selects it.
				record.put("tagLibrary", new Track[]{track});
				record.put("tagSearchIndex", new Integer(0));
				// The class is looked up once and cached in the static field for later visits.
				baseCanvas.setScreen((playerScreenClass == null) ? (playerScreenClass =
						loadClass("unnamed.PlayerScreen")) : playerScreenClass, record, false);
			} else if ("href".equals(text)) {
				if (!alt.startsWith("http://")) {
					alt = "http://" + alt;
				}
				baseMidlet.launchUrl(alt);
			}
			return true;
		}
		return false;
	}

	private void showLyricsText() {
		synchronized (lock) {
			Hashtable symbols = new Hashtable();
			String original = "";
			String markup;

			if (linkToTrack.booleanValue()) {
				original += "<button name=\"track\">" + baseResources.getResourceText(
					(short) 6144) + "</button><br/>";
			}

			original += ((track != null)
					&& (track.getLyrics() != null))
					? track.getLyrics().getValue() : "";
			// Carriage returns become spaces, so a line ending "a\r\nb" turns into "a \nb" before
			// formatting.
			markup = original.replace('\r', ' ');
			// The symbol table passed to formatText starts empty.
			textView.setText(RichTextField.formatText(markup, symbols));
			textView.updateLayout();
			textView.applyBounds();
		}
	}

	public final void onTaskEvent(final Object sender, final int kind,
			final Object data) {
		// Events from a loader that has since been replaced are ignored, because each new request
		// reassigns loader.
		if (sender == loader) {
			switch (kind) {
				// Kinds 1 to 3 only update the progress dialog.
				case 1:
					setDialogProgress(((Integer) data).intValue());
					return;
				case 2:
					setDialogSelection(((Integer) data).intValue());
					return;
				case 3:
					refreshDialog();
					return;
				case 8:
				case 10:
					ErrorCodeException e = (ErrorCodeException) data;

					// A true result means the base class has already dealt with the exception.
					if (handleException(e, true)) {
						return;
					}
					// One retry is made, through the config request, and used up. When
					// that succeeds, it reaches startTrackLoad via case 9.
					if (AppConfig.isRetryAllowed() && e.canRetry()) {
						AppConfig.disallowRetry();
						startLoading();
					} else {
						// Code 20 makes the dialog's retry button call startTrackLoad.
						retryAction = 20;
						showMessage(getString((short) 4416),
								AppUtil.describe(e), false,
								e.isRecoverable());
					}
					return;
				case 7:
					if (data instanceof ServiceError) {
						ServiceError se = (ServiceError) data;

						// Retryable service errors start a new config request at once, without
						// using up the retry allowance.
						if (se.isRetryable()) {
							startLoading();
						} else if (!handleLoadError(se)) {
							retryAction = 20;
							showMessage(getString((short) 4416),
								AppUtil.describe(se), false,
								se.isRecoverable());
						}
					} else if (data instanceof MediaEvent) {
						MediaEvent event =
							(MediaEvent) data;
						Object obj;

						// Allows the retry again, which the retry path in case 8/10 may have used
						// up.
						AppConfig.allowRetry();
						obj = event.getPayload();
						hideDialog();
						// A null payload means no lyrics were found; dialog 10 reports that and
						// offers only the back button.
						if (obj == null) {
							showDialog((short) 10, null,
								getString((short) 6146), null,
								null, null, null,
								getString((short) 4619));
						} else if (obj instanceof TitledValue) {
							// Lyrics stored on the track let later visits render them without a
							// request.
							track.setLyrics((TitledValue) obj);
							showLyricsText();
						}
					}
					return;
				case 9:
					if (data instanceof ServiceError) {
						ServiceError se =
							(ServiceError) data;

						if (!handleLoadError(se)) {
							// Code 21 makes the dialog's retry button repeat the config request.
							retryAction = 21;
							showMessage(getString((short) 4416),
								AppUtil.describe(se), false,
								se.isRecoverable());
						}
					} else if (data instanceof ConfigResponse) {
						// After the config is loaded, nothing more happens if showAccountState
						// returns true; otherwise lyrics are requested only when isSameModel
						// holds, else a message is shown.
						AppConfig2.loadServerParams(
							(ConfigResponse) data);
						if (!super.showAccountState()) {
							if (AppConfig2.isSameModel()) {
								startTrackLoad();
								return;
							} else {
								showMessage(getString((short) 4416),
									getString((short) 5440),
									true, false);
								return;
							}
						} else {
							return;
						}
					} else {
						// Any other kind-9 payload shows a generic message.
						showMessage(getString((short) 4416),
							getString((short) 5442),
							true, false);
						return;
					}
			}
		}
	}

	private void startLoading() {
		// Replacing loader here is what makes onTaskEvent drop events from the previous request.
		loader = RequestFactory.createRequest(this, null);
		loader.requestConfig();
		loader.start();
	}

	private void startTrackLoad() {
		showDialog((short) 11, null,
				getString((short) 6145), null, null, null, null,
				getString((short) 4619));
		loader = RequestFactory.createRequest(this, null);
		// The request is keyed by the track's smoid, so track must be set by this point.
		loader.requestSmoid(track.getSmoid());
		loader.start();
	}

	public final void onImageLoaded(final Item item, final Image art) {
		// A null image removes the panel, gives the text its full height back, and moves focus to
		// the text if the panel had it.
		if (art == null) {
			synchronized (lock) {
				if (overlayView != null) {
					textView.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseContentHeight);
					textView.applyBounds();
					baseScreenStack.remove(overlayView);
					if (activeView == overlayView) {
						textView.setActive(true);
						activeView = textView;
					}
					overlayView = null;
				}
			}
		} else {
			item.setImage(art);
			// Checked under the lock, so two concurrent loads create one panel.
			synchronized (lock) {
				if (overlayView == null) {
					// Once onHide has run, no new panel is attached.
					if (closing) {
						return;
					}
					// make room for the panel above the text
					overlayView = showView(this);
					textView.setBounds(0, baseHeaderHeight + overlayView.getHeight(), baseCanvas.getWidth(), baseContentHeight - overlayView.getHeight());
					textView.updateLayout();
					textView.applyBounds();
				}
				// An existing panel is kept and only its item is replaced.
				overlayView.setItem(item);
				overlayView.applyBounds();
			}
		}
		// The tracker is flushed on both the removal and the display branch.
		EventTracker.flush();
	}

	/**
	 * The checked ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError,
	 * keeping the message.
	 */
	private static Class loadClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
