/*
 * Shows the results of a search as a scrollable list under a header that quotes the query, and
 * lets the user open a result or look further into an artist. onEnter reads the query, search type
 * and result array from the screen parameters and picks a list model by the array's element type.
 * onSelect then sends a chosen row to the player, album, lyrics or a further search, depending on
 * searchType. Artist details and config are fetched through the ServiceRequest kept in loader,
 * whose progress and replies come back through onTaskEvent, while dialog answers come back through
 * handleDialogResult. An art panel is inserted above the header when onImageLoaded delivers an
 * image, and artLock guards that panel and the layout it shifts against paint, key release
 * handling and onHide.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SearchResultsScreen extends BaseScreen implements TaskListener, EventListener, SelectionListener {

    /**
     * Search type codes compared against the searchType parameter; onSelect dispatches on them,
     * and onEnter uses them to pick the model and screen id for Track results.
     */
    private static final short TYPE_AUDIO = 0;
    private static final short TYPE_TEXT_ARTIST = 1;
    private static final short TYPE_TEXT_TRACK = 2;
    private static final short TYPE_INCOMPLETE_TRACK = 3;
    private static final short TYPE_COMPLETE_TRACK = 4;
    /**
     * Values of retryAction that decide whether confirming an error message under pending action 4
     * re-runs the search or fetches the config first.
     */
    private static final byte ACTION_RETRY = 20;
    private static final byte ACTION_MENU = 21;

    private RichTextField headerPanel;
    private Balloon artPanel;
    private ListBox resultsList;
    /**
     * The view that receives key events; it starts as resultsList, moves to artPanel and back in
     * onKeyReleased, and is reset to the list by onImageLoaded when the panel goes away.
     */
    private ListenableWidget activeView;

    /**
     * Defaults to audio, which sends a selected row to the player screen, until onEnter reads the
     * type from the parameters.
     */
    private short searchType = TYPE_AUDIO;
    private Object[] searchResults;
    /**
     * Query for the next startSearch call, set in onSelect to an artist: query built from the
     * artist id.
     */
    private String pendingQuery;
    /**
     * Current request; it is replaced on every start, and onTaskEvent ignores messages from any
     * other sender.
     */
    private ServiceRequest loader;
    private int retryAction;
    /**
     * Artist row that started the pending artist: search; onTaskEvent merges the fetched details
     * into this same object, so the list item itself gains them.
     */
    private Artist selectedArtist;
    /**
     * Guards artPanel, the activeView changes around it, the header and list layout, and released,
     * across the image callback, paint, key release handling and onHide.
     */
    private Object artLock;
    /**
     * Set in onHide so that an image arriving afterwards does not create an art panel on a screen
     * that is gone.
     */
    private volatile boolean released;
    /**
     * Cache for the player screen class, resolved on first use by loadClass.
     */
    private static Class playerScreenClass;

    public SearchResultsScreen() {
        artLock = new Object();
        released = false;
    }

    public final void onEnter(Hashtable params) {
        super.onEnter(params);
        baseHeader.setSlotText((byte) 1, getString((short) 4370));
        baseFooter.setRightText(getString((short) 4619));

        // Only devices without pointer motion support get a left footer label; the others show
        // none.
        if (BaseScreen.supportsPointerMotion()) {
            baseFooter.setLeftText(null);
        } else {
            baseFooter.setLeftText(getString((short) 4609));
        }

        baseDataLoaded = false;
        String query;

        // Any failure while reading the parameters, such as a missing key or a value of the wrong
        // type, sends the user back instead of building the screen.
        try {
            query = (String) (params != null ? params.get("searchQuery") : null);

            if (query == null) {
                query = (String) params.get("searchQuery");
            }

            searchType = (Short) params.get("searchType");
            searchResults = (Object[]) (params != null ? params.get("searchResultsList") : null);

            if (searchResults == null) {
                searchResults = (Object[]) params.get("searchResultsList");
            }
        } catch (Throwable ex) {
            BaseScreen.baseCanvas.goBack();

            return;
        }

        resultsList = new ListBox();
        String headerText = "";

        // The element type of the result array picks the list model and the screen id passed to
        // EventTracker. A Track array also branches on searchType: both track text types use
        // TextTrackModel with different ids, and any other type gets IconTrackModel.
        if (searchResults instanceof Track[]) {
            if (searchType == TYPE_COMPLETE_TRACK) {
                headerText = getString((short) 6150);
                this.baseScreenId = 32;
                this.resultsList.setModel(new TextTrackModel(
                        baseResources.getSection((byte) 13), 
                        baseResources.getSection((byte) 14), 
                        baseResources.getSection((byte) 15), 
                        getImage((short) 30240), 
                        baseMargin, 
                        searchResults));
            } else if (searchType == TYPE_INCOMPLETE_TRACK) {
                headerText = getString((short) 6150);
                this.baseScreenId = 30;
                this.resultsList.setModel(new TextTrackModel(
                        baseResources.getSection((byte) 13), 
                        baseResources.getSection((byte) 14), 
                        baseResources.getSection((byte) 15), 
                        getImage((short) 30240), 
                        baseMargin, 
                        searchResults));
            } else {
                headerText = getString((short) 6147);
                this.baseScreenId = 21;
                this.resultsList.setModel(new IconTrackModel(
                        baseResources.getSection((byte) 13), 
                        baseResources.getSection((byte) 15), 
                        getImage((short) 30240), 
                        baseMargin, 
                        searchResults, 
                        baseMargin));
            }
        } else if (searchResults instanceof Artist[]) {
            headerText = getString((short) 6148);
            this.baseScreenId = 23;
            // load the scroll arrow images
            getImage((short) 30241);
            getImage((short) 29203);
            this.resultsList.setModel(new CellListModel(
                    baseResources.getSection((byte) 13), 
                    baseResources.getSection((byte) 15), 
                    baseMargin << 1, 
                    searchResults, 
                    baseMargin));
        } else if (searchResults instanceof LyricsInfo[]) {
            // Lyrics results share one header string; only the screen id separates the artist text
            // search (24) from the others (27).
            headerText = getString((short) 6149);

            if (searchType == TYPE_TEXT_ARTIST) {
                this.baseScreenId = 24;
            } else {
                this.baseScreenId = 27;
            }

            // load the scroll arrow images
            getImage((short) 30241);
            getImage((short) 29203);
            this.resultsList.setModel(new ResultListView(
                    baseResources.getSection((byte) 13), 
                    baseResources.getSection((byte) 14), 
                    baseResources.getSection((byte) 15), 
                    getImage((short) 30240), 
                    baseMargin, 
                    searchResults));        
        }

        Hashtable metadata = new Hashtable();
        // The header string carries a $s placeholder that is replaced by the query; for example, a
        // template "Results for $s" with query "abc" becomes "Results for abc".
        headerText = StringUtil.replace(headerText, "$s", query);
        headerPanel = addPanel(this, false);
        headerPanel.setText(RichTextField.formatText(headerText, metadata));
        headerPanel.setBounds(0, baseHeaderHeight, BaseScreen.baseCanvas.getWidth(), -1);
        headerPanel.updateLayout();
        resultsList.setScrollBarStyle(baseResources.getSection((byte) 12));
        resultsList.setArrowFocusImage(getImage((short) 29203));
        resultsList.setArrowImage(getImage((short) 30241));
        resultsList.setStyle(baseResources.getSection((byte) 14));
        // The header is laid out before the list because the list's top and height come from the
        // header's resulting height. With header height h, the list starts at baseHeaderHeight + h
        // and ends at baseFooterTop.
        resultsList.setBounds(0, baseHeaderHeight + headerPanel.getHeight(), BaseScreen.baseCanvas.getWidth(), baseFooterTop - baseHeaderHeight - headerPanel.getHeight());

        // In mirrored layout the extra baseRowHeight of padding moves to the other side, which
        // swaps the last two padding values.
        if (baseMirrored) {
            resultsList.setPadding(1, 1, baseMargin, baseMargin + baseRowHeight);
        } else {
            resultsList.setPadding(1, 1, baseMargin + baseRowHeight, baseMargin);
        }

        resultsList.updateLayout();
        resultsList.addListener(this);
        activeView = resultsList;

        // Insert views into stack ...
        baseScreenStack.add(headerPanel, 0);
        baseScreenStack.add(resultsList, 0);
        EventTracker.track(this, baseScreenId, 0L, 400L);
    }

    /**
     * Teardown runs in an order that matters for the art panel. The list and header are removed
     * and their workers stopped first. Then, under artLock, the request is terminated and released
     * is set before the panel is removed, so a concurrent onImageLoaded either finishes inserting
     * the panel before this block or sees released and gives up.
     */
    public final synchronized void onHide() {
        super.onHide();

        if (resultsList != null) {
            baseScreenStack.remove(resultsList);
            resultsList.stopWorker();
        }

        if (headerPanel != null) {
            baseScreenStack.remove(headerPanel);
            headerPanel.stopWorker();
        }

        synchronized (artLock) {
            if (loader != null) {
                loader.terminate();
            }

            released = true;

            if (artPanel != null) {
                baseScreenStack.remove(artPanel);
            }
        }
        
    }

    public final void paint(Graphics g) {
        super.paintBackground(g);

        // The list, art panel and header are painted under the lock so a concurrent layout change
        // in onImageLoaded is never seen half done.
        synchronized (artLock) {
            resultsList.paint(g);

            if (artPanel != null) {
                artPanel.paint(g);
            }

            headerPanel.paint(g);
        }

        BaseScreen.paintViews(g);
    }

    /**
     * When the base class has handled the selection, footer selections are still routed to
     * handleDialogResult. In every case the selection is reported as consumed, and a footer LEFT
     * selection counts as ok while any other counts as not ok.
     */
    public final boolean onSelect(Object source, Object selection) {
        if (super.onSelect(source, selection)) {
            if (source.equals(baseFooter)) {
                this.handleDialogResult(TwoSidedItem.LEFT.equals(selection));
            }

            return true;
        } else {
            if (source.equals(baseFooter)) {
                this.handleDialogResult(TwoSidedItem.LEFT.equals(selection));
            } else if (source.equals(artPanel)) {
                // Selecting the art panel opens the location of the item it shows.
                Item item = (Item) selection;
                BaseScreen.baseMidlet.launchUrl(item.getLocation());
            } else if (source.equals(resultsList)) {
                // The list reports the selected row index; the props for the next screen carry the
                // whole item array and that index.
                int index = (Integer) selection;
                ListModel model = resultsList.getModel();
                Object selected = model.getItemAt(index);

                if (selected != null) {
                    Hashtable props = new Hashtable();
                    props.put("tagLibrary", model.getItems());
                    props.put("tagSearchIndex", new Integer(index));

                    switch (searchType) {
                        case TYPE_AUDIO:
                            props.put("searchType", new Short(searchType));
                            // The player screen class is resolved by name once and cached in
                            // playerScreenClass.
                            BaseScreen.baseCanvas.setScreen(playerScreenClass == null ? playerScreenClass = loadClass("unnamed.PlayerScreen") : playerScreenClass, props, false);
                            break;
                        case TYPE_TEXT_ARTIST:
                            // With an Artist array, a loaded artist opens its albums as a new
                            // results screen, and an artist without albums gets the dialog with
                            // code 10. For lyrics results, the row opens its album instead.
                            if (searchResults instanceof Artist[]) {
                                Artist artist = (Artist) selected;
                                
                                if (!artist.isLoaded()) {
                                    // An artist whose details are not loaded yet is fetched first
                                    // with an artist: query. The reply arrives in onTaskEvent as a
                                    // MediaEvent, and selectedArtist keeps the target until then.
                                    pendingQuery = new StringBuffer().append("artist:").append(artist.getId()).toString();
                                    selectedArtist = artist;
                                    startSearch();
                                    return true;
                                }
                                
                                if (artist.getAlbums() != null && (artist.getAlbums() == null || artist.getAlbums().length != 0)) {
                                    BaseScreen.showSearchResults(props, false, artist.getName(), searchType, artist.getAlbums());
                                    return true;
                                }
                                
                                // Reached when the albums array is null or empty;
                                // handleDialogResult closes this code 10 dialog on cancel.
                                BaseScreen.showDialog((short) 10, null, BaseScreen.getString((short) 6146), null, null, null, null, BaseScreen.getString((short) 4619));
                            } else {
                                BaseScreen.showAlbum(props, false, (LyricsInfo) selected);
                            }
                            break;
                        case TYPE_TEXT_TRACK:
                            BaseScreen.showAlbum(props, false, (LyricsInfo) selected);
                            break;
                        case TYPE_INCOMPLETE_TRACK:
                            BaseScreen.baseCanvas.setScreen(playerScreenClass == null ? playerScreenClass = loadClass("unnamed.PlayerScreen") : playerScreenClass, props, false);
                            break;
                        case TYPE_COMPLETE_TRACK:
                            BaseScreen.showLyrics(props, false, (Track) selected, true);
                            break;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Handles dialog answers according to BaseScreen.basePendingAction. Code 11, the progress
     * dialog that startSearch opens, and code 10, the dialog shown when an artist has no albums,
     * react only to cancel, which stops the request and closes the dialog. Code 4 reacts only to
     * ok, clearing the action and running whatever retryAction names. Any other code goes back and
     * terminates the request on cancel, and on ok replays a FIRE key release through
     * onKeyReleased.
     */
    private void handleDialogResult(boolean ok) {
        if (BaseScreen.basePendingAction != 11 && BaseScreen.basePendingAction != 10) {
            if (BaseScreen.basePendingAction == 4) {
                if (ok) {
                    switch (retryAction) {
                        case ACTION_MENU:
                            BaseScreen.basePendingAction = 0;
                            BaseScreen.hideDialog();
                            startConfigRequest();
                            break;
                        case ACTION_RETRY:
                            BaseScreen.basePendingAction = 0;
                            BaseScreen.hideDialog();
                            startSearch();
                    }
                }
            } else if (!ok) {
                BaseScreen.basePendingAction = 0;
                BaseScreen.baseCanvas.goBack();

                if (loader != null) {
                    loader.terminate();
                }
            } else if (ok) {
                onKeyReleased(0, Canvas.FIRE);
            }
        } else if (!ok) {
            if (loader != null) {
                loader.terminate();
            }

            BaseScreen.basePendingAction = 0;
            BaseScreen.hideDialog();
        }
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (super.onKeyPressed(keyCode, gameAction)) {
            return true;
        } else {
            // The return value tells whether the active view used the key.
            return activeView != null ? activeView.keyPressed(keyCode, gameAction) : false;
        }
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        if (super.onKeyRepeated(keyCode, gameAction)) {
            return true;
        } else {
            return activeView != null ? activeView.keyRepeated(keyCode, gameAction) : false;
        }
    }

    /**
     * Moves focus between the list and the art panel while the panel exists. UP on the first row
     * hands focus to the panel and clears the list selection with -1; DOWN on the panel hands
     * focus back to row 0. Both moves are consumed here, and every other key goes to the active
     * view.
     */
    public final boolean onKeyReleased(int keyCode, int gameAction) {
        if (super.onKeyReleased(keyCode, gameAction)) {
            return true;
        } else if (activeView == null) {
            return false;
        } else {
            synchronized (artLock) {
                if (artPanel != null) {
                    if ((activeView instanceof TweetListView || activeView instanceof ListBox) 
                            && resultsList.getSelected() == 0 
                            && gameAction == Canvas.UP) {
                        resultsList.setSelected(-1);
                        resultsList.applyBounds();
                        artPanel.setSelected(true);
                        artPanel.applyBounds();
                        activeView = artPanel;

                        return true;
                    }

                    if (activeView instanceof Balloon && gameAction == Canvas.DOWN) {
                        artPanel.setSelected(false);
                        artPanel.applyBounds();
                        resultsList.setSelected(0);
                        resultsList.applyBounds();
                        activeView = resultsList;
                        resultsList.keyReleased(0, Canvas.LEFT);

                        return true;
                    }
                }
            }

            return activeView.keyReleased(keyCode, gameAction);
        }
    }

    /**
     * Only the request currently held in loader is heeded. Types 1 to 3 update the progress
     * dialog, 8 and 10 carry an ErrorCodeException, 7 carries a ServiceError or a MediaEvent, and
     * 9 carries a ServiceError or a ConfigResponse; other types are ignored.
     */
    public final void onTaskEvent(Object sender, int type, Object content) {
        if (sender == loader) {
            switch (type) {
                case 1:
                    BaseScreen.setDialogProgress(((Integer) content).intValue());
                    break;
                case 2:
                    BaseScreen.setDialogSelection(((Integer) content).intValue());
                    break;
                case 3:
                    BaseScreen.refreshDialog();
                    break;
                case 8:
                case 10:
                    ErrorCodeException error = (ErrorCodeException) content;
                    // If handleException returns true, the error counts as dealt with and nothing
                    // else is shown.
                    if (BaseScreen.handleException(error, true)) {
                        return;
                    } else {

                        // A retryable error while a retry is allowed uses it up and fetches the
                        // config again instead of showing an error.
                        if (AppConfig.isRetryAllowed() && error.canRetry()) {
                            AppConfig.disallowRetry();
                            this.startConfigRequest();
                        } else {
                            retryAction = ACTION_RETRY;
                            BaseScreen.showMessage(BaseScreen.getString((short) 4416), AppUtil.describe(error), false, error.isRecoverable());
                        }

                    }
                    break;
                case 7:
                    // A retryable service error triggers a config fetch. If the type 9 reply finds
                    // the same model, that fetch re-runs the search with the unchanged
                    // pendingQuery.
                    if (content instanceof ServiceError) {
                        ServiceError serviceError = (ServiceError) content;

                        if (serviceError.isRetryable()) {
                            startConfigRequest();
                            return;
                        }

                        if (BaseScreen.handleLoadError(serviceError)) {
                            return;
                        }

                        // retryAction is what handleDialogResult runs if this message is later
                        // confirmed under pending action 4.
                        retryAction = ACTION_RETRY;
                        BaseScreen.showMessage(BaseScreen.getString((short) 4416), AppUtil.describe(serviceError), false, serviceError.isRecoverable());
                    } else if (content instanceof MediaEvent) {
                        // A successful reply restores the retry allowance that the error path
                        // above uses up, and closes the progress dialog before the result is
                        // shown.
                        AppConfig.allowRetry();
                        MediaEvent mediaEvent = (MediaEvent) content;
                        Object mediaPayload = mediaEvent.getPayload();
                        BaseScreen.basePendingAction = 0;
                        BaseScreen.hideDialog();

                        // A null payload and an artist without albums both end in the dialog with
                        // code 10.
                        if (mediaPayload == null) {
                            BaseScreen.showDialog((short) 10, null, BaseScreen.getString((short) 6146), null, null, null, null, BaseScreen.getString((short) 4619));
                            break;
                        }

                        if (mediaPayload instanceof Artist) {
                            Artist art = (Artist) mediaPayload;
                            // The fetched details are merged into the artist from the list, which
                            // is then marked loaded, so selecting the same row again skips the
                            // fetch and goes straight to its albums.
                            selectedArtist.merge(art);
                            selectedArtist.setLoaded(true);

                            if (selectedArtist.getAlbums() == null || (selectedArtist.getAlbums() != null && selectedArtist.getAlbums().length == 0)) {
                                BaseScreen.showDialog((short) 10, null, BaseScreen.getString((short) 6146), null, null, null, null, BaseScreen.getString((short) 4619));
                                break;
                            }

                            // The albums open as a new results screen with empty props and the
                            // current searchType.
                            BaseScreen.showSearchResults(new Hashtable(), false, selectedArtist.getName(), searchType, selectedArtist.getAlbums());
                        }
                    }
                    break;
                case 9:
                    if (content instanceof ServiceError) {
                        ServiceError configError = (ServiceError) content;

                        if (!BaseScreen.handleLoadError(configError)) {
                            // Config errors set retryAction to ACTION_MENU, so confirming the
                            // message fetches the config again rather than searching.
                            retryAction = ACTION_MENU;
                            BaseScreen.showMessage(BaseScreen.getString((short) 4416), AppUtil.describe(configError), false, configError.isRecoverable());
                        }
                    } else if (content instanceof ConfigResponse) {
                        final ConfigResponse coonfig = (ConfigResponse) content;
                        AppConfig2.loadServerParams(coonfig);
                        // If showAccountState returns true, nothing more happens here. Otherwise
                        // the search restarts when isSameModel holds, and a message is shown when
                        // it does not.
                        if (!super.showAccountState()) {
                            if (AppConfig2.isSameModel()) {
                                startSearch();
                            } else {
                                BaseScreen.showMessage(BaseScreen.getString((short) 4416), BaseScreen.getString((short) 5440), true, false);
                            }
                        }
                    } else {
                        // Content of any other type is shown as a generic message.
                        BaseScreen.showMessage(BaseScreen.getString((short) 4416), BaseScreen.getString((short) 5442), true, false);
                    }
                    break;
            }
        }
    }

    private void startConfigRequest() {
        // Each request replaces loader, so only the latest request's messages are acted on,
        // because of the sender check in onTaskEvent.
        loader = RequestFactory.createRequest(this, null);
        loader.requestConfig();
        loader.start();
    }

    /**
     * Opens the progress dialog with code 11 before starting, which handleDialogResult closes,
     * cancelling the request, if the user declines; the query comes from pendingQuery.
     */
    private void startSearch() {
        BaseScreen.showDialog((short) 11, null, BaseScreen.getString((short) 6145), null, null, null, null, BaseScreen.getString((short) 4611));
        loader = RequestFactory.createRequest(this, null);
        loader.requestSmoid(pendingQuery);
        loader.start();
    }

    /**
     * Receives the image for an item, or null when none is available. A null image removes the art
     * panel if there is one, returns focus to the list and restores the header and list to the
     * positions onEnter gave them. A non-null image creates the panel on its first arrival, unless
     * released is set, and then shows the item in it.
     */
    public final void onImageLoaded(Item item, Image art) {
        if (art == null) {
            synchronized (artLock) {
                if (artPanel != null) {
                    baseScreenStack.remove(artPanel);
                    if (activeView == artPanel) {
                        activeView = resultsList;
                    }
                    artPanel = null;
                    headerPanel.setBounds(0, baseHeaderHeight, BaseScreen.baseCanvas.getWidth(), -1);
                    headerPanel.updateLayout();
                    headerPanel.applyBounds();
                    resultsList.setBounds(0, baseHeaderHeight + headerPanel.getHeight(), BaseScreen.baseCanvas.getWidth(), baseFooterTop - baseHeaderHeight - headerPanel.getHeight());
                    resultsList.updateLayout();
                    resultsList.applyBounds();
                }
            }
        } else {
            item.setImage(art);

            synchronized (artLock) {
                if (artPanel == null) {
                    if (released) {
                        return;
                    }

                    // The panel goes above the header, so the header moves down by the panel's
                    // height and the list fills the space between the header and baseFooterTop.
                    // For example, with baseHeaderHeight 20, panel height 60, header height 30 and
                    // baseFooterTop 300, the list starts at 110 and is 190 high.
                    artPanel = showView(this);
                    // The selection and the scroll offset are read before the relayout so they can
                    // be restored after it: pointer devices keep the scroll offset and the others
                    // keep the selected row.
                    int itemIndex = resultsList.getSelected();
                    int offset = resultsList.getAhead();
                    headerPanel.setY(baseHeaderHeight + artPanel.getHeight());
                    headerPanel.updateLayout();
                    headerPanel.applyBounds();
                    int nextY = baseHeaderHeight + artPanel.getHeight() + headerPanel.getHeight();
                    resultsList.setBounds(0, nextY, BaseScreen.baseCanvas.getWidth(), baseFooterTop - nextY);
                    resultsList.updateLayout();

                    if (BaseScreen.supportsPointerMotion()) {
                        resultsList.adjustWithin(offset);
                    } else {
                        resultsList.setSelected(itemIndex);
                    }

                    resultsList.applyBounds();
                }

                // Later images reuse the existing panel and only swap its item.
                artPanel.setItem(item);
                artPanel.applyBounds();
            }
        }

        EventTracker.flush();
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the callers in
     * onSelect need no try block.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
