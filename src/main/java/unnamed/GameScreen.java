/*
 * Builds a settings menu whose entries partly depend on config flags, and acts on each selection
 * by opening a URL, switching screen, showing a dialog, or swapping in a two-row toggle list for
 * two stored booleans. Back and confirm answers all pass through handleBack, which settles them by
 * checking, in order, whether the overlay is up, whether the clear-data dialog is pending, and
 * whether a config request is running. The reload entry starts a background request whose results
 * return through onTaskEvent, where state records how it ended so a later dialog answer can retry.
 * Leaving the screen saves the settings and stops any running workers.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Settings screen: shows a main list (settingsMenu) and, on request, a toggle list (overlay) in its
 * place; worker events drive the config reload and its follow-up dialogs.
 */
public final class GameScreen extends BaseScreen implements TaskListener {

    /**
     * Set to 20 when the request throws and to 21 on a load error, both allowing a retry from the
     * dialog in onSelect; 22 marks a successful same-model result and allows no retry.
     */
    private int state;
    private ListMenu settingsMenu;
    private ItemList overlay;
    /**
     * paint, the three key handlers and handleBack all choose between overlay and settingsMenu by
     * this flag.
     */
    private boolean overlayShown = false;
    /**
     * Set only while the clear-data dialog from entry 4629 is open; handleBack consumes it, and
     * isMenuKey uses it to swallow the back key.
     */
    private boolean dialogPending;
    /**
     * Set each time a config request starts behind the progress dialog, so that the next back or
     * confirm cancels the request instead of leaving the screen.
     */
    private boolean cancelPending;
    private ServiceRequest worker;
    private static Class twitterSignupScreenClass;

    /**
     * The menu is rebuilt from scratch on every entry, so changes to the config flags show up the
     * next time the screen opens.
     */
    public final void onEnter(Hashtable params) {
        super.onEnter(params);
        baseScreenId = 8;
        baseHeader.setSlotText((byte) 1, getString((short) 4361));
        // With pointer motion the left soft key gets no label; otherwise it shows string 4609.
        if (supportsPointerMotion()) {
            baseFooter.setLeftText(null);
        } else {
            baseFooter.setLeftText(getString((short) 4609));
        }
        baseFooter.setRightText(getString((short) 4619));
        baseDataLoaded = false;
        settingsMenu = new ListMenu(supportsPointerMotion());
        settingsMenu.setStyle(baseResources.getSection((byte) 6));
        settingsMenu.setHighlightStyle(baseResources.getSection((byte) 7));
        settingsMenu.setScrollBarStyle(baseResources.getSection((byte) 12));
        settingsMenu.setBounds(0, 0, baseCanvas.getWidth(), -1);
        settingsMenu.setMaxWidth(baseCanvas.getWidth());
        settingsMenu.setMaxHeight(baseContentHeight);
        settingsMenu.setBorderWidth(0);
        // baseRowHeight is stored on the base screen and reused as the thumb width; the overlay
        // branch in onSelect recomputes the same value.
        baseRowHeight = scaleWidth(baseResources.getInt((short) 28768));
        settingsMenu.setThumbWidth(baseRowHeight);
        int margin = scaleHeight(baseResources.getInt((short) 28731));
        int inset = scaleHeight(baseResources.getInt((short) 28732));
        int spacing;
        if (supportsPointerMotion()) {
            spacing = scaleHeight(baseResources.getInt((short) 28734));
        } else {
            spacing = scaleHeight(baseResources.getInt((short) 28733));
        }
        settingsMenu.setPadding(margin, margin, inset, inset);
        settingsMenu.setPadding(scaleHeight(baseResources.getInt((short) 28733)));
        settingsMenu.setSpacing(spacing);
        settingsMenu.addListener(this);
        settingsMenu.disableNumbering(false);
        // Each item's id is also its string key, and onSelect switches on these ids. Entries 4624,
        // 4628 and 4629 are always added, so the menu has between three and seven rows depending
        // on the four flags.
        settingsMenu.addItem(4624, getString((short) 4624));
        if (AppConfig2.shouldShowAd()) {
            settingsMenu.addItem(4362, getString((short) 4362));
        }
        if (AppConfig2.hasPortalUrl()) {
            settingsMenu.addItem(4626, getString((short) 4626));
        }
        if (AppConfig.hasTermsUrl()) {
            settingsMenu.addItem(5154, getString((short) 5154));
        }
        settingsMenu.addItem(4628, getString((short) 4628));
        settingsMenu.addItem(4629, getString((short) 4629));
        if (AppConfig2.isTwitterEnabled()) {
            settingsMenu.addItem(5979, getString((short) 5979));
        }
        // Layout must run before getWidth, getHeight and isScrollable are read for positioning.
        settingsMenu.updateLayout();
        // Centred horizontally; for example, a 240-wide canvas and a 200-wide menu give x = 20.
        settingsMenu.setX((baseCanvas.getWidth() - settingsMenu.getWidth()) / 2);
        // The menu opens with selection -1, whereas handleBack sets it to 0 when the overlay
        // closes.
        settingsMenu.setSelected(-1);
        // A menu that fits is centred in the content area, e.g. header 30, content 250, menu 150
        // gives y = 30 + 50 = 80; a scrollable one is instead bounded by the footer top.
        if (!settingsMenu.isScrollable()) {
            settingsMenu.setY(baseHeaderHeight + (baseContentHeight - settingsMenu.getHeight()) / 2);
            settingsMenu.setBottom(-1);
        } else {
            settingsMenu.setBottom(baseFooterTop);
        }
        settingsMenu.showList();
        baseScreenStack.add(settingsMenu, 0);
    }

    /**
     * Settings are saved before the workers are stopped, so toggles made in the overlay are kept
     * even while a request is running.
     */
    public final synchronized void onHide() {
        super.onHide();
        SettingsStore.save();
        if (overlay != null) {
            overlay.stopWorker();
        }
        if (worker != null) {
            worker.terminate();
        }
        if (settingsMenu != null) {
            baseScreenStack.remove(settingsMenu);
            settingsMenu.hideList();
        }
    }

    /**
     * The background goes first, then whichever list overlayShown selects, then the remaining
     * views on top.
     */
    public final void paint(Graphics graphics) {
        super.paintBackground(graphics);
        if (overlayShown) {
            overlay.paint(graphics);
        } else {
            settingsMenu.paint(graphics);
        }
        paintViews(graphics);
    }

    /**
     * A click consumed by the base class or coming from the footer is treated as back, with the
     * LEFT side counted as a confirmation; menu and overlay values are Integer ids or row indexes,
     * and this method always returns true.
     */
    public final boolean onSelect(Object target, Object value) {
        if (super.onSelect(target, value)) {
            handleBack(TwoSidedItem.LEFT.equals(value));
            return true;
        }
        if (target.equals(baseFooter)) {
            handleBack(TwoSidedItem.LEFT.equals(value));
        } else if (target.equals(settingsMenu)) {
            int id;
            // An id without a case is ignored.
            switch (id = (Integer) value) {
                case 4362: {
                    showIntentScreen(false, 0);
                    break;
                }
                case 4624: {
                    // A new overlay is built on every selection. Its rows show the current stored
                    // values, using image 30720 for on and 30721 for off, the same pairing the
                    // toggle code uses.
                    overlay = new ItemList();
                    overlay.addListener(this);
                    overlay.setAlignment((byte) 1);
                    overlay.setStyle(baseResources.getSection((byte) 8));
                    overlay.setSelectedStyle(baseResources.getSection((byte) 10));
                    overlay.setLineStyle(baseResources.getSection((byte) 11));
                    overlay.setScrollBarStyle(baseResources.getSection((byte) 12));
                    baseRowHeight = scaleWidth(baseResources.getInt((short) 28768));
                    overlay.setThumbWidth(baseRowHeight);
                    overlay.setBounds(0, 0, -1, -1);
                    overlay.setBorderWidth(0);
                    // The same resource is scaled both ways. baseRowHeight is added to the third
                    // padding value normally and to the fourth when mirrored; for example,
                    // scaledWidth 8 and row height 6 give 14 and 8.
                    int scaledWidth = scaleWidth(baseResources.getInt((short) 28754));
                    int scaledHeight = scaleHeight(baseResources.getInt((short) 28754));
                    if (baseMirrored) {
                        overlay.setPadding(scaledHeight, scaledHeight, scaledWidth, scaledWidth + baseRowHeight);
                    } else {
                        overlay.setPadding(scaledHeight, scaledHeight, scaledWidth + baseRowHeight, scaledWidth);
                    }
                    overlay.setItemPadding(scaleWidth(baseResources.getInt((short) 28758)));
                    overlay.setSpacing(scaleHeight(baseResources.getInt((short) 28759)));
                    // An exception while adding rows is swallowed, and the overlay is still laid
                    // out and shown with whatever rows were already added.
                    try {
                        if (SettingsStore.isTagOnStartup()) {
                            overlay.addItem(getString((short) 4880), getImage((short) 30720), getImage((short) 30720));
                        } else {
                            overlay.addItem(getString((short) 4880), getImage((short) 30721), getImage((short) 30721));
                        }
                        if (SettingsStore.isVibrationEnabled()) {
                            overlay.addItem(getString((short) 4881), getImage((short) 30720), getImage((short) 30720));
                        } else {
                            overlay.addItem(getString((short) 4881), getImage((short) 30721), getImage((short) 30721));
                        }
                    } catch (Throwable e) {
                    }
                    overlay.updateLayout();
                    // The overlay sits directly under the header and is centred horizontally like
                    // the main menu.
                    overlay.setY(baseHeaderHeight);
                    overlay.setX((baseCanvas.getWidth() - overlay.getWidth()) / 2);
                    overlay.setBottomY(-1);
                    // The main list is hidden and taken off the view stack so only the overlay
                    // receives input and paints; handleBack shows it and pushes it back.
                    settingsMenu.hideList();
                    baseScreenStack.remove(settingsMenu);
                    // paint and the input handlers pick overlay or settingsMenu by this flag, so it must
                    // be set before the overlay is pushed and shown.
                    overlayShown = true;
                    overlay.show();
                    baseScreenStack.add(overlay, 0);
                    repaintRegion(0, baseHeaderHeight, baseCanvas.getWidth(), baseContentHeight);
                    break;
                }
                case 4626: {
                    baseMidlet.launchUrl(AppConfig2.getPortalUrl());
                    break;
                }
                case 4628: {
                    // The progress dialog has a single button label, and cancelPending makes the
                    // next back or confirm terminate the request.
                    showDialog((short) 10, getString((short) 4628), getString((short) 5397), null, null, null, null, getString((short) 4611));
                    cancelPending = true;
                    startConfigRequest();
                    break;
                }
                case 4629: {
                    // This dialog has two button labels; its answer reaches handleBack, which
                    // clears data only when the answer is confirmed.
                    showDialog((short) 10, getString((short) 4629), getString((short) 5393), null, null, null, getString((short) 5120), getString((short) 5121));
                    dialogPending = true;
                    break;
                }
                case 5154: {
                    baseMidlet.launchUrl(AppUtil.buildTermsUrl());
                    break;
                }
                case 5979: {
                    // The class is looked up by name once and cached in twitterSignupScreenClass; a missing
                    // class surfaces as NoClassDefFoundError from loadClass.
                    baseCanvas.setScreen(twitterSignupScreenClass == null ? (twitterSignupScreenClass = loadClass("unnamed.TwitterSignupScreen")) : twitterSignupScreenClass, false);
                    break;
                }
            }
        } else if (target.equals(baseDialog)) {
            int id = (Integer) value;
            // A retry happens only when the pending action is 4, the dialog has exactly two items,
            // the first item (id 0) was chosen, and the last request failed (state 20 or 21). It
            // reuses the reload dialog but with button label 4619.
            if (basePendingAction == 4 && baseDialog.getItemCount() == 2 && id == 0) {
                switch (state) {
                    case 20:
                    case 21: {
                        showDialog((short) 10, getString((short) 4628), getString((short) 5397), null, null, null, null, getString((short) 4619));
                        cancelPending = true;
                        startConfigRequest();
                        break;
                    }
                }
            }
        } else if (target.equals(overlay)) {
            int id;
            // The value is the row index, and rows 0 and 1 are the two toggles built in case 4624.
            if ((id = ((Integer) value).intValue()) == 0) {
                try {
                    // Row 0 toggles tagging on start-up and swaps its icon between the two images
                    // to match the new value.
                    if (SettingsStore.isTagOnStartup()) {
                        SettingsStore.setTagOnStartup(false);
                        this.overlay.setItem(0, getString((short) 4880), getImage((short) 30721), getImage((short) 30721));
                        // applyBounds follows each setItem so the replaced row is laid out again.
                        this.overlay.applyBounds();
                    } else {
                        SettingsStore.setTagOnStartup(true);
                        this.overlay.setItem(0, getString((short) 4880), getImage((short) 30720), getImage((short) 30720));
                        this.overlay.applyBounds();
                    }
                } catch (Throwable e) {
                }
            } else if (id == 1) {
                try {
                    if (SettingsStore.isVibrationEnabled()) {
                        SettingsStore.setVibrationEnabled(false);
                        this.overlay.setItem(1, getString((short) 4881), getImage((short) 30721), getImage((short) 30721));
                        this.overlay.applyBounds();
                    } else {
                        SettingsStore.setVibrationEnabled(true);
                        // Turning vibration on gives a short vibration.
                        DeviceInfo.vibrate(100);
                        this.overlay.setItem(1, getString((short) 4881), getImage((short) 30720), getImage((short) 30720));
                        this.overlay.applyBounds();
                    }
                } catch (Throwable e) {
                }
            }
        }
        return true;
    }

    /**
     * confirmed is true for the LEFT side. The overlay takes priority over the clear-data dialog,
     * which takes priority over a running request; only when none applies does back leave the
     * screen.
     */
    private void handleBack(boolean confirmed) {
        if (overlayShown) {
            if (confirmed) {
                // Confirming while the overlay is up is forwarded as a release of FIRE instead of
                // closing the overlay.
                onKeyReleased(0, Canvas.FIRE);
                return;
            }
            overlay.hide();
            baseScreenStack.remove(overlay);
            if (overlay != null) {
                overlay.stopWorker();
            }
            // The flag is cleared before the menu is pushed back, so later input and painting go
            // to settingsMenu.
            overlayShown = false;
            // Focus is reset to the first entry before the list is shown again.
            settingsMenu.setSelected(0);
            settingsMenu.showList();
            baseScreenStack.add(settingsMenu, 0);
            repaintRegion(0, baseHeaderHeight, baseCanvas.getWidth(), baseContentHeight);
            return;
        }
        if (dialogPending) {
            dialogPending = false;
            // Any answer closes the dialog and drops the pending flag; the dialog is closed first,
            // so the labels it restores are this screen's, not the next one's.
            hideDialog();
            if (confirmed) {
                // Only a confirmed answer to the dialog from entry 4629 clears stored data and
                // caches.
                AppUtil.clearAll();
                CacheStore.clearEntries();
                baseCanvas.restart();
            }
            return;
        }
        // The flag is cleared in either case; if worker is null, nothing else happens and the
        // screen stays open.
        if (cancelPending) {
            cancelPending = false;
            if (worker != null) {
                worker.terminate();
                return;
            }
        } else {
            // With nothing pending, back leaves the screen and a confirmation is passed to the
            // menu as a FIRE release.
            if (!confirmed) {
                baseCanvas.goBack();
                return;
            }
            if (confirmed) {
                onKeyReleased(0, Canvas.FIRE);
            }
        }
    }

    /**
     * The base class sees each key first; a back key while the clear-data dialog is pending is
     * consumed, and any other key goes to the overlay or the menu depending on overlayShown.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (super.onKeyPressed(keyCode, gameAction)) {
            return true;
        }
        if (isMenuKey(keyCode)) {
            return true;
        }
        if (overlayShown) {
            return overlay.keyPressed(keyCode, gameAction);
        }
        return settingsMenu.keyPressed(keyCode, gameAction);
    }

    /**
     * Repeats follow the same routing as presses.
     */
    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        if (super.onKeyRepeated(keyCode, gameAction)) {
            return true;
        }
        if (isMenuKey(keyCode)) {
            return true;
        }
        if (overlayShown) {
            return overlay.keyRepeated(keyCode, gameAction);
        }
        return settingsMenu.keyRepeated(keyCode, gameAction);
    }

    /**
     * Releases follow the same routing; handleBack also calls this with FIRE to turn a
     * confirmation into a selection.
     */
    public final boolean onKeyReleased(int keyCode, int gameAction) {
        if (super.onKeyReleased(keyCode, gameAction)) {
            return true;
        }
        if (isMenuKey(keyCode)) {
            return true;
        }
        if (overlayShown) {
            return overlay.keyReleased(keyCode, gameAction);
        }
        return settingsMenu.keyReleased(keyCode, gameAction);
    }

    /**
     * Returns true only when a dialog exists, dialogPending is set and Layout reports the key as a
     * back key.
     */
    private boolean isMenuKey(int keyCode) {
        if (baseDialog == null) {
            return false;
        }
        if (!dialogPending) {
            return false;
        }
        return Layout.isBackKey(keyCode);
    }

    private void startConfigRequest() {
        // Each call replaces worker, so events from an earlier request no longer match source in
        // onTaskEvent and are ignored.
        worker = RequestFactory.createRequest(this, null);
        worker.requestConfig();
        worker.start();
    }

    /**
     * Events from any other source, and event codes other than 9 and 10, are ignored. Event 10
     * carries an ErrorCodeException; event 9 carries a ServiceError, a ConfigResponse or anything
     * else, which shows message 5442.
     */
    public final void onTaskEvent(Object source, int event, Object payload) {
        if (source == worker) {
            switch (event) {
                case 10: {
                    ErrorCodeException exception = (ErrorCodeException) payload;
                    // When handleException does not take the error, a retryable failure while a
                    // retry is allowed resets the session and requests again; otherwise state 20
                    // marks the failure so a dialog confirmation can retry.
                    if (!handleException(exception, true)) {
                        if (AppConfig.isRetryAllowed() && exception.canRetry()) {
                            // Retry is disabled before requesting again, so a second retryable
                            // failure shows the message instead of looping; only a successful
                            // ConfigResponse turns retry back on.
                            AppConfig.disallowRetry();
                            this.startConfigRequest();
                            break;
                        }
                        this.state = 20;
                        showMessage(getString((short) 4416), AppUtil.describe(exception), false, exception.isRecoverable());
                    }
                    return;
                }
                case 9: {
                    if (payload instanceof ServiceError) {
                        ServiceError error;
                        if (!handleLoadError(error = (ServiceError) payload)) {
                            // State 21 lets a confirmation on the dialog from showMessage start
                            // the request again.
                            this.state = 21;
                            showMessage(getString((short) 4416), AppUtil.describe(error), false, error.isRecoverable());
                        }
                        return;
                    }
                    if (payload instanceof ConfigResponse) {
                        // A successful response turns automatic retry back on for the next
                        // request.
                        AppConfig.allowRetry();
                        AppConfig2.loadServerParams((ConfigResponse) payload);
                        // The result is applied to AppConfig2 in any case; the follow-up dialog or
                        // message is skipped when showAccountState has already shown the account state.
                        if (!showAccountState()) {
                            if (AppConfig2.isSameModel()) {
                                // State 22 is not one of the retry states, so confirming this
                                // dialog does not start another request.
                                this.state = 22;
                                showDialog((short) 10, getString((short) 4628), getString((short) 5398), null, null, null, null, getString((short) 4619));
                                return;
                            }
                            showMessage(getString((short) 4416), getString((short) 5440), true, false);
                            return;
                        }
                        break;
                    }
                    showMessage(getString((short) 4416), getString((short) 5442), true, false);
                    break;
                }
            }
        }
    }

    /**
     * The checked ClassNotFoundException becomes an unchecked error carrying only its message, so
     * callers need no throws clause.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
