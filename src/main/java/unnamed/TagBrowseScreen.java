/*
 * Shows the tracks of the RecordCache passed as "tagLibrary" in one of three modes set by the
 * cache kind: chart (screen id 6), recommendations (7) or plain library (5). Chart and
 * recommendations fetch data through a ServiceRequest when their cache is stale, and onTaskEvent
 * rewrites the cache from the reply and shows the list, or first requests configuration. A banner
 * loaded through onImageLoaded is inserted above the list. lock guards the list, the banner and
 * the closed flag against that callback, paint and onHide. Choosing a row opens PlayerScreen and
 * saves the row under a mode key that onEnter reads back.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TagBrowseScreen extends BaseScreen implements TaskListener, SelectionListener, EventListener
{
    /**
     * What the left footer key retries after an error message: 20 reruns startDataTask, 21 reruns
     * startConfigRequest, and any other value goes back.
     */
    private int retryAction;
    /**
     * Track store shown by the list and rewritten when a fetch succeeds; its kind picks the mode.
     */
    private RecordCache library;
    /**
     * False until showList binds the store, so paint skips the list while data is still loading.
     */
    private boolean listVisible;
    private TweetListView listView;
    private Balloon bannerPanel;
    private ImageLoader imageLoader;
    /**
     * Receiver of key events: the list, or the banner after the user moves up past the first row.
     */
    private ListenableWidget focused;
    /**
     * Track the recommendations are for; a cached set made for a different id is fetched again.
     */
    private long trackId;
    /**
     * Progress of the current request: 1 while configuration is requested, 12 while data is
     * requested, 14 and 15 after an empty chart or recommendations reply, and 0 before any
     * request.
     */
    private int requestState;
    private ServiceRequest request;
    /**
     * Monitor for listView, bannerPanel and closed, which onImageLoaded changes while paint and
     * key handling read them.
     */
    private Object lock;
    /**
     * Set in onHide; volatile so that the image callback sees it and skips creating a banner for a
     * screen that has left.
     */
    private volatile boolean closed;
    /**
     * PlayerScreen class, resolved by name on the first row selection and cached.
     */
    private static Class playerScreenClass;

    public TagBrowseScreen() {
        this.listVisible = false;
        this.lock = new Object();
        this.closed = false;
    }

    @Override
    public final void onEnter(final Hashtable params) {
        super.onEnter(params);
        // -1 means no saved row, which leaves the list's own default selection.
        int savedIndex = -1;
        // A missing or wrongly typed argument is swallowed, leaving library unset.
        try {
            this.library = (RecordCache)params.get("tagLibrary");
        }
        catch (Throwable ignored) {}
        try {
            if (this.library != null) {
                // each library type remembers its own selected index
                String indexKey = null;
                // Kind 2 is the chart, 3 the recommendations, anything else the plain library;
                // each keeps its saved index under its own key.
                switch (this.library.getKind()) {
                    case 2: {
                        indexKey = "tagChartIndex";
                        break;
                    }
                    case 3: {
                        indexKey = "tagRecomIndex";
                        break;
                    }
                    default: {
                        indexKey = "tagLibIndex";
                        break;
                    }
                }
                final Integer n = (Integer)params.get(indexKey);
                if (n != null) {
                    savedIndex = n;
                }
            }
        }
        catch (Throwable ignored) {}
        try {
            // Unboxes the Long argument. When it is absent or not a Long, the exception is
            // swallowed and trackId keeps its value, 0 for a new screen.
            this.trackId = (long)params.get("recTrackId");
        }
        catch (Throwable ignored) {}
        BaseScreen.baseFooter.setLeftText(BaseScreen.getString((short)4608));
        (this.listView = new TweetListView()).setStyle(BaseScreen.basePalette);
        this.listView.setTitleStyle(BaseScreen.baseResources.getSection((byte)13));
        this.listView.setDetailStyle(BaseScreen.baseResources.getSection((byte)14));
        this.listView.setSelectionStyle(BaseScreen.baseResources.getSection((byte)15));
        this.listView.setScrollBarStyle(BaseScreen.baseResources.getSection((byte)12));
        this.listView.setEmptyText(BaseScreen.getString((short)4871));
        // The list fills the space between header and footer until a banner shrinks it.
        this.listView.setBounds(0, BaseScreen.baseHeaderHeight, BaseScreen.baseCanvas.getWidth(), BaseScreen.baseFooterTop - BaseScreen.baseHeaderHeight);
        // Mirrored layouts swap which side gets the extra row-height padding.
        if (BaseScreen.baseMirrored) {
            this.listView.setPadding(1, 1, BaseScreen.baseMargin, BaseScreen.baseMargin + BaseScreen.baseRowHeight);
        }
        else {
            this.listView.setPadding(1, 1, BaseScreen.baseMargin + BaseScreen.baseRowHeight, BaseScreen.baseMargin);
        }
        this.listView.setIconPadding(BaseScreen.baseMargin);
        this.listView.setVerticalPadding(BaseScreen.baseMargin);
        this.listView.setIconSize(AppConfig.getScreenHeight());
        this.listView.setIcon(BaseScreen.getImage((short)30240));
        this.listView.setSelectedIcon(BaseScreen.getImage((short)30241));
        this.listView.setPlaceholderIcon(BaseScreen.getImage((short)29203));
        this.listView.addListener(this);
        switch (this.library.getKind()) {
            case 2: {
                this.baseScreenId = 6;
                BaseScreen.baseHeader.setSlotText((byte)1, BaseScreen.getString((short)4359));
                // Removes menu item 4359, the same id as this mode's header string; library mode
                // does the same with 4358.
                BaseScreen.baseMenu.removeItem(4359);
                // The cached chart is shown only when it has an expiry that has not passed;
                // otherwise it is fetched again behind a dialog.
                if (!AppConfig2.hasNoChartExpiry() && !AppConfig2.isChartExpired()) {
                    this.requestAdvert();
                    this.showList();
                    BaseScreen.baseFooter.setRightText(BaseScreen.getString((short)4619));
                    break;
                }
                BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5634), null, null, null, null, BaseScreen.getString((short)4611));
                this.startDataTask();
                this.requestState = 12;
                break;
            }
            case 3: {
                this.baseScreenId = 7;
                BaseScreen.baseHeader.setSlotText((byte)1, BaseScreen.getString((short)4360));
                // Example: a cache built for track 42 and reopened for track 57 differs in id, so
                // it is fetched again behind a dialog. The same id with stored rows reuses the
                // cache.
                if (this.library.size() == 0 || AppConfig2.getRecommendationsTrackId() != this.trackId) {
                    BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5642), null, null, null, null, BaseScreen.getString((short)4611));
                    this.startDataTask();
                    break;
                }
                this.requestAdvert();
                if (this.library.size() != 0) {
                    this.showList();
                }
                BaseScreen.baseFooter.setRightText(BaseScreen.getString((short)4619));
                break;
            }
            // The plain library is never fetched here. It shows its rows only when it has any and
            // otherwise leaves the list hidden.
            default: {
                this.baseScreenId = 5;
                BaseScreen.baseHeader.setSlotText((byte)1, BaseScreen.getString((short)4358));
                BaseScreen.baseMenu.removeItem(4358);
                if (this.library.size() > 0) {
                    this.showList();
                }
                this.requestAdvert();
                BaseScreen.baseFooter.setRightText(BaseScreen.getString((short)4619));
                break;
            }
        }
        // Back from a track, the list shows the row it was opened from.
        if (savedIndex >= 0) {
            this.listView.setSelectedIndex(savedIndex);
        }
        // Keys start on the list; the banner gains focus only through onKeyReleased.
        this.focused = this.listView;
    }

    @Override
    public final synchronized void onHide() {
        super.onHide();
        if (this.listView != null) {
            BaseScreen.baseScreenStack.remove(this.listView);
            this.listView.stopWorker();
        }
        // Ending the request, raising closed and dropping the banner under the lock keeps a late
        // image callback from adding a banner afterwards.
        synchronized (this.lock) {
            if (this.request != null) {
                this.request.terminate();
            }
            this.closed = true;
            if (this.bannerPanel != null) {
                BaseScreen.baseScreenStack.remove(this.bannerPanel);
            }
        }
        // Stops the thumbnail loader started by showList.
        if (this.imageLoader != null) {
            this.imageLoader.interrupt();
        }
        if (this.request != null) {
            this.request.terminate();
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        super.paintBackground(graphics);
        // Drawn under the lock because the image callback may replace the banner or resize the
        // list.
        synchronized (this.lock) {
            if (this.listVisible) {
                this.listView.paint(graphics);
            }
            if (this.bannerPanel != null) {
                this.bannerPanel.paint(graphics);
            }
        }
        BaseScreen.paintViews(graphics);
    }

    @Override
    public final boolean onKeyPressed(final int keyCode, final int gameAction) {
        if (super.onKeyPressed(keyCode, gameAction)) {
            return true;
        }
        // Key presses and repeats go only to the focused widget.
        if (this.focused != null) {
            return this.focused.keyPressed(keyCode, gameAction);
        }
        return false;
    }

    @Override
    public final boolean onKeyRepeated(final int keyCode, final int gameAction) {
        if (super.onKeyRepeated(keyCode, gameAction)) {
            return true;
        }
        if (this.focused != null) {
            return this.focused.keyRepeated(keyCode, gameAction);
        }
        return false;
    }

    @Override
    public final boolean onKeyReleased(final int keyCode, final int gameAction) {
        if (super.onKeyReleased(keyCode, gameAction)) {
            return true;
        }
        if (this.focused == null) {
            return false;
        }
        // Focus switching between list and banner is decided on release, not on press, and only
        // while a banner exists.
        synchronized (this.lock) {
            if (this.bannerPanel != null) {
                // moving up from the first row focuses the banner, moving down from the banner returns to the list
                if (this.focused instanceof TweetListView && this.listView.getSelectedIndex() == 0 && gameAction == Canvas.UP) {
                    this.listView.setSelectedIndex(-1);
                    this.listView.applyBounds();
                    this.bannerPanel.setSelected(true);
                    this.bannerPanel.applyBounds();
                    this.focused = this.bannerPanel;
                    return true;
                }
                if (this.focused instanceof Balloon && gameAction == Canvas.DOWN) {
                    this.bannerPanel.setSelected(false);
                    this.bannerPanel.applyBounds();
                    this.listView.setSelectedIndex(0);
                    this.listView.applyBounds();
                    this.focused = this.listView;
                    this.listView.keyReleased(0, Canvas.LEFT);
                    return true;
                }
            }
        }
        // Anything else, including UP on the banner and DOWN within the list, goes to the focused
        // widget.
        return this.focused.keyReleased(keyCode, gameAction);
    }

    @Override
    public final boolean onSelect(final Object source, final Object value) {
        if (!super.onSelect(source, value)) {
            // The right soft key leaves; the left soft key retries only when basePendingAction is
            // 4.
            if (source.equals(BaseScreen.baseFooter) && TwoSidedItem.RIGHT.equals(value)) {
                BaseScreen.baseCanvas.goBack();
            }
            else if (source.equals(BaseScreen.baseFooter) && TwoSidedItem.LEFT.equals(value)) {
                if (BaseScreen.basePendingAction == 4) {
                    BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5634), null, null, null, null, BaseScreen.getString((short)4611));
                    // retryAction, set by the failing event, picks which request to redo behind a
                    // loading dialog.
                    switch (this.retryAction) {
                        case 20: {
                            this.startDataTask();
                            break;
                        }
                        case 21: {
                            this.startConfigRequest();
                            break;
                        }
                        default: {
                            BaseScreen.baseCanvas.goBack();
                            break;
                        }
                    }
                }
            }
            else if (source.equals(this.listView)) {
                // The list reports the chosen row index. It is saved under the key matching this
                // screen id, both in the player's arguments and on the canvas, so returning
                // restores the row. Example: row 3 of the chart stores tagChartIndex = 3.
                final int intValue = (int)value;
                final Hashtable hashtable = new Hashtable();
                switch (this.baseScreenId) {
                    case 5: {
                        hashtable.put("tagLibIndex", new Integer(intValue));
                        BaseScreen.baseCanvas.putArgument("tagLibIndex", new Integer(intValue));
                        break;
                    }
                    case 6: {
                        hashtable.put("tagChartIndex", new Integer(intValue));
                        BaseScreen.baseCanvas.putArgument("tagChartIndex", new Integer(intValue));
                        break;
                    }
                    case 7: {
                        hashtable.put("tagRecomIndex", new Integer(intValue));
                        BaseScreen.baseCanvas.putArgument("tagRecomIndex", new Integer(intValue));
                        break;
                    }
                }
                hashtable.put("tagLibrary", this.library);
                // PlayerScreen is resolved by name on first use and cached in playerScreenClass.
                BaseScreen.baseCanvas.setScreen((TagBrowseScreen.playerScreenClass == null) ? (TagBrowseScreen.playerScreenClass = loadClass("unnamed.PlayerScreen")) : TagBrowseScreen.playerScreenClass, hashtable, false);
            }
            else if (source.equals(this.bannerPanel)) {
                // A banner selection opens its item's location through the midlet.
                BaseScreen.baseMidlet.launchUrl(((Item)value).getLocation());
            }
        }
        else if (source.equals(BaseScreen.baseFooter) && TwoSidedItem.RIGHT.equals(value)) {
            if (BaseScreen.basePendingAction == 10 && this.requestState != 0) {
                if (this.request != null) {
                    this.request.terminate();
                }
                BaseScreen.baseCanvas.goBack();
            }
            else if (BaseScreen.basePendingAction == 4) {
                BaseScreen.baseCanvas.goBack();
            }
        }
        return true;
    }

    private void showList() {
        (this.imageLoader = new ImageLoader(this.library)).start();
        this.listView.bindModel(this.library, this.imageLoader);
        this.listView.updateLayout();
        this.listVisible = true;
        BaseScreen.baseScreenStack.add(this.listView, 0);
    }

    /**
     * Closing a dialog restarts the data fetch for the current mode.
     */
    @Override
    protected final void onDialogClosed() {
        this.startDataTask();
    }

    private void startConfigRequest() {
        // State 1 marks configuration in flight; its reply arrives as event 9.
        this.requestState = 1;
        this.request = RequestFactory.createRequest(this, null);
        this.request.requestConfig();
        this.request.start();
    }

    /**
     * Only chart and recommendations modes fetch, and library mode does nothing. Each asks for
     * configuration first while registration is still needed; event 9 calls back here once it
     * loads.
     */
    private void startDataTask() {
        if (this.baseScreenId == 6) {
            this.requestState = 12;
            if (!AppConfig2.needsRegistration()) {
                (this.request = RequestFactory.createRequest(this, null)).requestListPaged(AppConfig2.getChartUrl(), 0, 20);
                this.request.start();
            }
            else {
                this.startConfigRequest();
            }
        }
        else if (this.baseScreenId == 7) {
            this.requestState = 12;
            if (!AppConfig2.needsRegistration()) {
                (this.request = RequestFactory.createRequest(this, null)).requestListPaged(AppConfig2.getRecommendationsUrl() + String.valueOf(this.trackId), 0, 5);
                this.request.start();
            }
            else {
                this.startConfigRequest();
            }
        }
    }

    @Override
    public final void onTaskEvent(final Object source, final int event, final Object data) {
        // Events whose source is not the current request are ignored.
        if (source == this.request) {
            switch (event) {
                // Events 1 to 3 only update the open dialog's progress, selection or drawing.
                case 1: {
                    BaseScreen.setDialogProgress((int)data);
                    break;
                }
                case 2: {
                    BaseScreen.setDialogSelection((int)data);
                    break;
                }
                case 3: {
                    BaseScreen.refreshDialog();
                    break;
                }
                case 7: {
                    if (data instanceof ServiceError) {
                        final ServiceError error = (ServiceError)data;
                        // A retryable load error refreshes the server configuration first rather
                        // than repeating the data request, once until a request succeeds, through
                        // the same shared AppConfig flag as the retries of events 8 and 10.
                        if (error.isRetryable() && AppConfig.isRetryAllowed()) {
                            AppConfig.disallowRetry();
                            this.startConfigRequest();
                            break;
                        }
                        if (!BaseScreen.handleLoadError(error)) {
                            this.retryAction = 20;
                            BaseScreen.showMessage(BaseScreen.getString((short)4416), AppUtil.describe(error), false, error.isRecoverable());
                        }
                        break;
                    }
                    // A data reply re-enables the shared retry flag, then keeps the rows only if
                    // the batch holds Track objects.
                    if (data instanceof ResultBatch) {
                        AppConfig.allowRetry();
                        final ResultBatch resultBatch = (ResultBatch)data;
                        Track[] tracks = null;
                        if (resultBatch.toArray() instanceof Track[]) {
                            tracks = (Track[])resultBatch.toArray();
                        }
                        // An empty or non-track reply leaves the cache untouched and shows a
                        // mode-specific notice; library mode shows nothing.
                        if (tracks == null || tracks.length == 0) {
                            if (this.baseScreenId == 6) {
                                this.requestState = 14;
                                BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5635), null, null, null, null, BaseScreen.getString((short)4619));
                                break;
                            }
                            if (this.baseScreenId == 7) {
                                this.requestState = 15;
                                BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5643), null, null, null, null, BaseScreen.getString((short)4619));
                                break;
                            }
                            break;
                        }
                        // The store is replaced wholesale and marked fresh: the chart records the
                        // reply's expiry and recommendations record the track id, which onEnter
                        // checks next time.
                        synchronized (this.lock) {
                            this.library.deleteStore();
                            for (int i = 0; i < tracks.length; ++i) {
                                this.library.saveEntry(tracks[i]);
                            }
                            this.library.clearWindow();
                            if (this.library.getKind() == 2) {
                                AppConfig2.setChartExpiry(resultBatch.getExpiry());
                            }
                            else {
                                AppConfig2.setRecommendationsTrackId(this.trackId);
                            }
                            this.showList();
                            BaseScreen.hideDialog();
                            BaseScreen.basePendingAction = 0;
                            this.listView.applyBounds();
                            // A full store clears the saved chart or recommendations and asks for
                            // confirmation; otherwise the right key is relabelled as the back
                            // action.
                            if (this.library.isFull()) {
                                if (this.library.getKind() == 2) {
                                    AppUtil.clearChart();
                                }
                                else {
                                    AppUtil.clearRecommendations();
                                }
                                BaseScreen.showConfirm(false);
                            }
                            else {
                                BaseScreen.baseFooter.setRightText(BaseScreen.getString((short)4619));
                                BaseScreen.baseFooter.applyBounds();
                            }
                        }
                        // Asks for the banner only once a successful fetch has filled the list.
                        this.requestAdvert();
                    }
                    break;
                }
                case 8:
                case 10: {
                    // Events 8 and 10 carry an ErrorCodeException. handleException gets the first
                    // say, then comes one configuration retry, then an error message with
                    // retryAction 20.
                    final ErrorCodeException error = (ErrorCodeException)data;
                    if (!BaseScreen.handleException(error, true)) {
                        // Retries go through the shared AppConfig flag, so repeated failures
                        // stop once it is exhausted.
                        if (AppConfig.isRetryAllowed() && error.canRetry()) {
                            AppConfig.disallowRetry();
                            this.startConfigRequest();
                            break;
                        }
                        this.retryAction = 20;
                        BaseScreen.showMessage(BaseScreen.getString((short)4416), AppUtil.describe(error), false, error.isRecoverable());
                    }
                    break;
                }
                // Configuration reply: an error offers retryAction 21. A ConfigResponse is
                // applied, and if no account state is shown and the model matches, the data fetch
                // reruns. Anything else gives a generic error.
                case 9: {
                    if (data instanceof ServiceError) {
                        final ServiceError error = (ServiceError)data;
                        if (!BaseScreen.handleLoadError(error)) {
                            this.retryAction = 21;
                            BaseScreen.showMessage(BaseScreen.getString((short)4416), AppUtil.describe(error), false, error.isRecoverable());
                        }
                        break;
                    }
                    else if (data instanceof ConfigResponse) {
                        AppConfig2.loadServerParams((ConfigResponse)data);
                        if (!super.showAccountState()) {
                            if (AppConfig2.isSameModel()) {
                                this.startDataTask();
                                break;
                            }
                            BaseScreen.showMessage(BaseScreen.getString((short)4416), BaseScreen.getString((short)5440), true, false);
                        }
                        break;
                    }
                    else {
                        BaseScreen.showMessage(BaseScreen.getString((short)4416), BaseScreen.getString((short)5442), true, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passes this screen, its screen id and two fixed numbers to EventTracker.
     */
    private void requestAdvert() {
        EventTracker.track(this, this.baseScreenId, 0L, 400L);
    }

    @Override
    public final void onImageLoaded(final Item item, final Image image) {
        // With no image, the banner is dropped and its space goes back to the list.
        if (image == null) {
            if (this.bannerPanel != null) {
                synchronized (this.lock) {
                    this.bannerPanel = null;
                    this.listView.setBounds(0, BaseScreen.baseHeaderHeight, BaseScreen.baseCanvas.getWidth(), BaseScreen.baseFooterTop - BaseScreen.baseHeaderHeight);
                    this.listView.updateLayout();
                    this.listView.applyBounds();
                }
            }
        }
        else {
            item.setImage(image);
            // The first image builds the banner under the lock, unless onHide has already closed
            // the screen.
            if (this.bannerPanel == null) {
                synchronized (this.lock) {
                    if (this.closed) {
                        return;
                    }
                    // the banner takes space above the list, so the list is shrunk below it
                    this.bannerPanel = showView(this);
                    final int selected = this.listView.getSelectedIndex();
                    final int scrollOffset = this.listView.getAhead();
                    // Example: a header of 20 and a banner of 40 put the list at y 60, with a
                    // height of footer top minus 60.
                    final int top = BaseScreen.baseHeaderHeight + this.bannerPanel.getHeight();
                    this.listView.setBounds(0, top, BaseScreen.baseCanvas.getWidth(), BaseScreen.baseFooterTop - top);
                    this.listView.updateLayout();
                    // Pointer devices keep the scroll offset and key devices keep the selected row
                    // across the relayout.
                    if (BaseScreen.supportsPointerMotion()) {
                        this.listView.adjustWithin(scrollOffset);
                    }
                    else {
                        this.listView.setSelectedIndex(selected);
                    }
                    this.listView.applyBounds();
                }
            }
            // Every image, first or later, replaces the banner's item and reapplies its bounds.
            synchronized (this.lock) {
                this.bannerPanel.setItem(item);
                this.bannerPanel.applyBounds();
            }
        }
        // Flushes EventTracker whether or not the banner changed.
        EventTracker.flush();
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
     * catch.
     */
    private static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
