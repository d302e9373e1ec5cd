/*
 * Builds a search form as an HTML-like page in a rich text panel, with a text area for the query
 * and one radio button for each search kind that AppConfig2 has a query for. The previous text and
 * radio index are restored from the params table passed to onEnter. Text is edited in a separate
 * full-screen TextBox, and commandAction copies it back to the page. Submitting validates the
 * text, stores it back into the params table and starts a ServiceRequest; onTaskEvent then handles
 * progress, results, errors and configuration fetches. A thumbnail overlay can sit above the page
 * once an image loads, and the lock object guards the overlay and page between painting, key
 * handling, image callbacks and cleanup.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Search query input
 */
public final class SearchScreen extends BaseScreen implements TaskListener, EventListener, CommandListener {
	/**
	 * User-selected search type
	 */
	private short searchType;
	/**
	 * User-entered search string
	 */
	private String searchText;
	/**
	 * The request currently running; onTaskEvent ignores events from any other sender, so
	 * replacing this field silences the older request.
	 */
	private ServiceRequest worker;
	/**
	 * HTML document
	 */
	private RichTextField htmlPanel;
	private Command okCommand;
	private Command cancelCommand;
	private TextBox textBox;
	/**
	 * The page's text field now being edited in the TextBox; commandAction writes the edited text
	 * back into it.
	 */
	private PasswordField textEntry;
	private Object lock = new Object();
	/**
	 * Thumbnail view shown above the page; while it is null the page fills the whole content area.
	 */
	private Balloon overlay;
	/**
	 * Receives key events the base screen does not consume; it is either htmlPanel or overlay.
	 */
	private ListenableWidget inputHandler;
	/**
	 * Radio currently checked; runSearch reads its attribute value to pick the search kind, and
	 * its index is saved into settings.
	 */
	private ToggleItem radioOption;
	/**
	 * Index restored from params; it only decides which radio starts selected.
	 */
	private short searchRadioIndex = 0;
	/**
	 * Set by onHide so that an image arriving afterwards does not create an overlay.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Text editing mode
	 */
	private boolean editing = false;
	/**
	 * Set for checks on resize
	 */
	private int lastWidth = 0;
	/**
	 * The params table given to onEnter; the search string and radio index are written back into
	 * it so the next onEnter can restore them.
	 */
	private Hashtable settings;
	/**
	 * Which step the left soft key repeats after an error message: 20 reruns the search, 21
	 * fetches configuration again.
	 */
	private int retryAction;
	
	public SearchScreen() {
		searchType = 0;
		
	}

	/**
	 * Prepare for display
	 */
	public final void onEnter(Hashtable params) {
		super.onEnter(params);
		this.settings = params;
		
		// Set heading text
		baseHeader.setSlotText((byte) 1, getString((short) 4369));
		baseFooter.setRightText(getString((short) 4619));
		baseFooter.setLeftText(getString((short) 4369));

		baseDataLoaded = false;
		
		// Create widget
		htmlPanel = addPanel(this, true);
		
		// Get details from last search
		// Content for HTML placeholders
		Hashtable replacements = new Hashtable();
		String searchString = null;

		// Set existing string if any
		searchString = (String) params.get("searchString");
		// A missing string becomes empty, so the placeholder is always replaced with a string.
		if (searchString == null) {
			searchString = "";
		}
		replacements.put("{search-string}", searchString);

		Object obj = params.get("searchRadioSelected");
		searchRadioIndex = 0;
		if (obj != null && obj instanceof Short) {
			searchRadioIndex = ((Short) obj).shortValue();
		}
		// Out-of-range indexes fall back to 0 (Track); for example a stored 9 becomes 0. A stored
		// 5 or 6 passes this check but matches no radio, so none starts selected.
		if ((searchRadioIndex < 0) || (searchRadioIndex > 6)) {
			searchRadioIndex = 0;
		}
		// Build page
		boolean isTallScreen = baseCanvas.getHeight() >= 600;

		// The page holds a prompt, a text area whose content is the {search-string} placeholder,
		// then the radios; screens at least 600 pixels tall get extra line breaks around them.
		StringBuffer sb = new StringBuffer();
		sb.append(getString((short) 6662));
		sb.append(" <br/><textarea name=\"Search\">");
		sb.append("{search-string}");
		sb.append("</textarea>");
		if (isTallScreen)
			sb.append("<br/>");
		// Each radio appears only if its query is configured, but the index it is compared with is
		// fixed. For example, with no artist query, Product is still the radio selected by index
		// 2.
		if (AppConfig2.getTrackQuery() != null)
			sb.append(radioHtml("Track", (short) 6657, searchRadioIndex == 0));
		if (AppConfig2.getArtistQuery() != null)
			sb.append(radioHtml("Artist", (short) 6658, searchRadioIndex == 1));
		if (AppConfig2.getAlbumQuery() != null)
			sb.append(radioHtml("Product", (short) 4869, searchRadioIndex == 2));
		if (AppConfig2.getTrackLyricsQuery() != null)
			sb.append(radioHtml("TracksByLyrics", (short) 6660, searchRadioIndex == 3));
		if (AppConfig2.getLyricsQuery() != null)
			sb.append(radioHtml("Lyrics", (short) 6661, searchRadioIndex == 4));
		if (isTallScreen)
			sb.append("<br/>");
		String resource = sb.toString();

		// formatText puts the search string in place of the placeholder through the replacements
		// table instead of appending it to the markup directly.
		htmlPanel.setText(RichTextField.formatText(resource, replacements));

		htmlPanel.updateLayout();
		htmlPanel.setActive(true);

		this.searchText = searchString;
		// Keys go to the page until focus moves to an overlay.
		inputHandler = htmlPanel;

		// Create the text editor
		if (textBox == null) {
			// The TextBox is created once and reused on later onEnter calls; it holds up to 64
			// characters, and its commands come back to commandAction.
			textBox = new TextBox(getString((short) 4369), "", 64, TextField.ANY);
			textBox.setCommandListener(this);
			okCommand = new Command(getString((short) 5122), Command.OK, 1);
			cancelCommand = new Command(getString((short) 4619), Command.BACK, 1);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
		}
		// Seeds the editor with the restored text, so submitting without editing still searches
		// for it.
		textBox.setString(searchText);

		basePendingAction = 0;
		EventTracker.track(this, 20, 0, 400);
	}
	
	/**
	 * Builds one radio element. Its name is the search kind that runSearch compares, its value is
	 * the localized label, and a selected radio also gets selected="true".
	 */
	private static String radioHtml(String radioName, short textKey, boolean selected) {
		StringBuffer sb = new StringBuffer();
		sb.append("<radio name=\"");
		sb.append(radioName);
		sb.append("\" value=\"");
		sb.append(getString(textKey));
		sb.append("\" ");
		if (selected) {
			sb.append("selected=\"true\" ");
		}
		sb.append("/>");
		return sb.toString();
	}
	
	/**
	 * Records the width on hiding so onShowNotify can tell whether the screen was resized in the
	 * meantime.
	 */
	public final void onHideNotify() {
		lastWidth = baseCanvas.getWidth();		
	}

	/**
	 * Re-layout if the screen width changed while the screen was hidden
	 */
	public final void onShowNotify() {
		if (lastWidth != baseCanvas.getWidth()) {
			// Replaying sizeChanged with the current dimensions makes the canvas lay the screen
			// out again.
			baseCanvas.sizeChanged(baseCanvas.getWidth(), baseCanvas.getHeight());	
		}
	}

	/**
	 * Saves the current text and radio index into settings before a resize rebuilds the screen.
	 * While the TextBox is up it returns false and saves nothing.
	 */
	public final boolean prepareResize() {
		try {
			// Don't save text when changing to text editing mode
			if (editing) {
				return false;
			}

			String searchString = "";
			if (textBox != null && textBox.getString() != null)
				searchString = textBox.getString();
			settings.put("searchString", searchString);
			settings.put("searchRadioSelected", new Short(radioOption.getIndex()));

		}
		catch (Exception ignored) {
		}
		// Any exception while saving is swallowed, and true is still returned.
		return true;
	}
	
	/**
	 * Clean up
	 */
	public synchronized final void onHide() {
		super.onHide();
		
		// Removes the page and stops its worker, then under the lock ends the request and marks
		// the screen destroyed.
		if (htmlPanel != null) {
			baseScreenStack.remove(htmlPanel);
			htmlPanel.stopWorker();
		}
		synchronized (lock) {
			if (worker != null) {
				worker.terminate();
			}

			// Set under the same lock that onImageLoaded checks it under, so no overlay can be
			// added after cleanup.
			destroyed = true;
			if (overlay != null) {
				baseScreenStack.remove(overlay);
			}
		}	
	}
	
	public final void paint(Graphics g) {
		super.paintBackground(g);
		// The lock stops the overlay from being removed or replaced between its null check and its
		// painting.
		synchronized (lock) {
			htmlPanel.paint(g);
			if (overlay != null) {
				overlay.paint(g);
			}
		}
		paintViews(g);
	}

	public final boolean onSelect(Object sender, Object event) {
		// Even when the base screen handles the selection, footer presses still reach
		// handleSearchAction.
		if (super.onSelect(sender, event)) {
			if (sender.equals(baseFooter)) {
				handleSearchAction(TwoSidedItem.LEFT.equals(event));
			}
			return true;
		}
		
		if (sender.equals(htmlPanel)) {
			// A text field opens the full-screen TextBox; editing stays true until commandAction,
			// so prepareResize does not overwrite settings meanwhile.
			if (event instanceof PasswordField) {
				// Edit the text in a full-screen text box
				textEntry = (PasswordField) event;
				String s = textEntry.getText();
				editing = true;
				textBox.setString(s);
				baseMidlet.getDisplay().setCurrent(textBox);
			} else if (event instanceof Button) {
				// Search
				submitSearch();
			} else if (event instanceof ToggleItem) {
				// Search type radio button
				if (radioOption != null) {
					// Radios are kept exclusive by hand: the previous one is cleared before the
					// new one is checked.
					radioOption.setChecked(false);
				}
				radioOption = (ToggleItem) event;
				radioOption.setChecked(true);
				repaint();
			}
		}

		// Soft key menu
		if (sender.equals(baseFooter)) {
			handleSearchAction(TwoSidedItem.LEFT.equals(event));
		}
		return true;
	}

	/**
	 * Handle soft key selection
	 * @param confirmed True for the left soft key
	 */
	private void handleSearchAction(boolean confirmed) {
		// When alert is displayed, back cancels dialog
		if ((basePendingAction == 12) || (basePendingAction == 10)) {
			// Pending actions 12 and 10 are the searching dialog and the no-results dialog. Back
			// closes them and terminates any worker; confirm does nothing here.
			if (confirmed == false) {
				hideDialog();
				basePendingAction = 0;
				if (worker != null) {
					worker.terminate();
				}
			}
		} else if (basePendingAction == 11) {
			// Action 11 is the empty-text dialog from submitSearch, and only back closes it.
			if (confirmed == false) {
				hideDialog();
				basePendingAction = 0;
			}
		} else if (basePendingAction == 4) {
			// Under pending action 4, confirming repeats the step recorded in retryAction; back
			// has no effect here.
			if (retryAction == 20) {
				if (confirmed) {
					basePendingAction = 0;
					runSearch();
					return;
				}
			} else if (retryAction == 21) {
				if (confirmed) {
					basePendingAction = 0;
					startFetch();
					return;
				}
			}
		} else {
			// With no dialog pending, the left key submits and the right key restarts the canvas.
			if (confirmed) {
				basePendingAction = 0;
				submitSearch();
			} else if (!confirmed) {
				// Back
				basePendingAction = 0;
				baseCanvas.restart();
			}
		}
	}

	
	/**
	 * Reads the TextBox text, turns newlines into spaces and trims it; for example "  a\nb "
	 * becomes "a b". Empty text opens dialog 11 instead of searching.
	 */
	private void submitSearch() {
		// Retrieve search string and type from text fields
		if (textBox != null)
			searchText = textBox.getString();
		else
			searchText = "";

		// Normalise the search string
		if (searchText != null)
			searchText = searchText.replace('\n', ' ').trim();
		else
			searchText = "";

		// Validate
		if (searchText.length() < 1) {
			showDialog((short) 11, null, getString((short) 6164), null, null, null, null, getString((short) 4619));
		} else {
			// Store string and type
			if (searchText != null) {
				// Saved before searching so that returning to this screen restores the query and
				// its type.
				settings.put("searchString", searchText);
				settings.put("searchRadioSelected", new Short(radioOption.getIndex()));
			}
			// Perform search
			runSearch();
			return;
		}
	}

	/**
	 * If a widget is available, redirect the pointer event
	 * @param x
	 * @param y
	 */
	public final boolean onKeyPressed(int keyCode, int gameAction) {
		// Key events go first to the base screen, then to whichever widget holds focus.
		if (super.onKeyPressed(keyCode, gameAction)) {
			return true;
		} else if (inputHandler != null) {
			return inputHandler.keyPressed(keyCode, gameAction);
		}
		return false;
	}

	/**
	 * If a widget is available, redirect the key event
	 * @param keyCode
	 * @param action
	 */
	public final boolean onKeyRepeated(int keyCode, int gameAction) {
		if (super.onKeyRepeated(keyCode, gameAction)) {
			return true;
		} else if (inputHandler != null) {
			return inputHandler.keyRepeated(keyCode, gameAction);
		}
		return false;
	}

	/**
	 * If a widget is available, redirect the event.
	 * Action 6 moves focus from the overlay to the page,
	 * action 1 moves it from the page to the overlay.
	 * @param x
	 * @param y
	 */
	public final boolean onKeyReleased(int keyCode, int gameAction) {
		if (super.onKeyReleased(keyCode, gameAction)) {
			return true;
		} else if (inputHandler == null) {
			return false;
		}

		// Down from the overlay returns focus to the page. Up moves focus into the overlay only
		// when one exists and htmlPanel reports neither hasAhead nor hasPreviousFocus. Other keys
		// go to the focused widget. Each move deactivates one widget, activates the other and
		// reapplies both sets of bounds.
		synchronized (lock) {
			// Move focus from the overlay back to the page
			if ((inputHandler instanceof Balloon) && (gameAction == Canvas.DOWN)) {
				synchronized (lock) {
					overlay.setSelected(false);
					overlay.applyBounds();
					htmlPanel.setActive(true);
					htmlPanel.applyBounds();
					inputHandler = htmlPanel;
				}
				return true;
			} else if ((inputHandler instanceof RichTextField) && (gameAction == Canvas.UP) && (overlay != null) && !htmlPanel.hasAhead() && !htmlPanel.hasPreviousFocus()) {
				synchronized (lock) {
					htmlPanel.setActive(false);
					htmlPanel.applyBounds();
					overlay.setSelected(true);
					overlay.applyBounds();
					inputHandler = overlay;
				}
				return true;
			} else {
				return inputHandler.keyReleased(keyCode, gameAction);
			}
		}
	}

	/**
	 * Return from the text editor, storing the text if confirmed
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// OK copies the edited text into the page's field; any other command resets the TextBox
		// from the field, dropping the edit. Both paths return to the canvas in full-screen mode.
		if (command.equals(okCommand) && displayable.equals(textBox)) {
			String s = textBox.getString();
			textEntry.setText(s);
		} else if (textEntry != null && textEntry.getText() != null) {
			textBox.setString(textEntry.getText());
		}
		baseMidlet.getDisplay().setCurrent(baseCanvas);
		((Canvas) baseCanvas).setFullScreenMode(true);
		editing = false;
	}

	/**
	 * Handle events from the running request
	 */
	public final void onTaskEvent(Object sender, int status, Object data) {
		// Ignore events from stale tasks
		if (sender != worker) {
			return;
		}
		Object[] objTmp;
		// Statuses 1 to 3 update the progress dialog, 7 carries a search result or error, 8 and 10
		// carry an ErrorCodeException, and 9 carries the configuration response.
		switch (status) {
			case 1:
				setDialogProgress(((Integer) data).intValue());
				break;
			case 2:
				setDialogSelection(((Integer) data).intValue());
				break;
			case 3:
				refreshDialog();
				break;
			case 7:
				if (data instanceof ServiceError) {
					// A retryable service error fetches configuration instead of showing a
					// message; the search then reruns from status 9.
					if (((ServiceError) data).isRetryable()) {
						startFetch();
					} else if (!handleLoadError((ServiceError) data)) {
						retryAction = 20;
						showMessage(getString((short) 4416), AppUtil.describe((ServiceError) data), false, ((ServiceError) data).isRecoverable());
					}
				} else if (data instanceof ResultBatch) {
					// Resets the one-shot configuration refetch used by statuses 8 and 10.
					AppConfig.allowRetry();
					objTmp = ((ResultBatch) data).toArray();
					hideDialog();
					basePendingAction = 0;
					// An empty batch opens dialog 10; otherwise the results go to
					// showSearchResults with the type that runSearch chose.
					if (objTmp.length == 0) {
						showDialog((short) 10, null, getString((short) 6146), null, null, null, null, getString((short) 4619));
					} else {
						Hashtable params = new Hashtable();			
						showSearchResults(params, false, searchText, searchType, objTmp);
					}
				}
				break;
			case 8:
			case 10:
				// If the base screen does not handle the exception, one configuration refetch is
				// made when AppConfig allows it and the exception can be retried. disallowRetry
				// blocks further automatic refetches until a successful result calls allowRetry.
				if (!handleException((ErrorCodeException) data, true)) {
					// Fetch the configuration again
					if (AppConfig.isRetryAllowed() && (((ErrorCodeException) data).canRetry())) {
						AppConfig.disallowRetry();
						startFetch();
					} else {
						retryAction = 20;
						showMessage(getString((short) 4416), AppUtil.describe((ErrorCodeException) data), false, ((ErrorCodeException) data).isRecoverable());
					}
				}
				break;
			case 9:
				if (data instanceof ServiceError) {
					if (!handleLoadError((ServiceError) data)) {
						// Uses retry action 21, so confirming the message fetches configuration
						// again instead of rerunning the search.
						retryAction = 21;
						showMessage(getString((short) 4416), AppUtil.describe((ServiceError) data), false, ((ServiceError) data).isRecoverable());
					}
				} else if (data instanceof ConfigResponse) {
					// After the server params load, the search reruns only if showAccountState
					// does not take over and isSameModel holds; otherwise a fixed message is
					// shown.
					AppConfig2.loadServerParams((ConfigResponse) data);
					// Check service state before continuing
					if (!super.showAccountState()) {
						if (AppConfig2.isSameModel()) {
							// Retry the search
							runSearch();
						} else {
							showMessage(getString((short) 4416), getString((short) 5440), true, false);
						}
					}
				} else {
					showMessage(getString((short) 4416), getString((short) 5442), true, false);
				}
				break;
		}
	}

	/**
	 * Replaces worker with a configuration request; onTaskEvent handles its ConfigResponse under
	 * status 9.
	 */
	private void startFetch() {
		worker = RequestFactory.createRequest(SearchScreen.this, null);
		worker.requestConfig();
		worker.start();
	}

	private void runSearch() {
		String searchTypeName;
		// Dialog 12 stays up during the request, and its back key terminates the worker.
		showDialog((short) 12, null, getString((short) 6145), null, null, null, null, getString((short) 4611));
		// If registration is needed, configuration is fetched first, and the search reruns when
		// status 9 arrives.
		if (AppConfig2.needsRegistration()) {
			startFetch();
		} else {
			// The checked radio's name picks the request; for example Artist with "abba" requests
			// "Search,Artist,abba". Both lyrics kinds send the same Lyrics request and differ only
			// in searchType.
			searchTypeName = radioOption.getAttributeValue();
			// Start the task
			worker = RequestFactory.createRequest(SearchScreen.this, null);
			if (searchTypeName.equals("Track")) {
				searchType = 0;
				worker.requestList("Search,Track," + searchText);
				worker.start();
			} else if (searchTypeName.equals("Artist")) {
				searchType = 1;
				worker.requestList("Search,Artist," + searchText);
				worker.start();
			} else if (searchTypeName.equals("Product")) {
				searchType = 2;
				worker.requestList("Search,Product," + searchText);
				worker.start();
			} else if (searchTypeName.equals("TracksByLyrics")) {
				searchType = 3;
				worker.requestList("Search,Lyrics," + searchText);
				worker.start();
			} else if (searchTypeName.equals("Lyrics")) {
				searchType = 4;
				worker.requestList("Search,Lyrics," + searchText);
				worker.start();
			} else {
				// An unrecognised name starts no request.
				searchType = -1;
			}
		}
	}

	

	/**
	 * Display thumbnail
	 */
	public final void onImageLoaded(Item sender, Image img) {
		// A null image removes the overlay, gives focus back to the page if the overlay held it,
		// and lets the page fill the content area again.
		if (img == null) {
			// Remove image
			synchronized (lock) {
				if (overlay != null) {
					baseScreenStack.remove(overlay);
					if (inputHandler == overlay) {
						htmlPanel.setActive(true);
						inputHandler = htmlPanel;
					}
					overlay = null;
					htmlPanel.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseContentHeight);
					htmlPanel.updateLayout();
					htmlPanel.applyBounds();
				}
			}
		} else {
			// Save image
			sender.setImage(img);
			// The first image creates the overlay and shrinks the page by its height; with header
			// 30, overlay 80 and content 300, the page sits at y 110 with height 220. Later images
			// reuse the overlay.
			synchronized (lock) {
				// Insert panel
				if (overlay == null) {
					if (destroyed) {
						return;
					}
					overlay = showView(this);
					int offset = baseHeaderHeight + overlay.getHeight();
					htmlPanel.setBounds(0, offset, baseCanvas.getWidth(), baseContentHeight - overlay.getHeight());
					htmlPanel.updateLayout();
					htmlPanel.applyBounds();
				}
				// Show the item in the overlay
				overlay.setItem(sender);
				overlay.applyBounds();
			}
		}
		EventTracker.flush();
	}
}
