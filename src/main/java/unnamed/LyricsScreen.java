/*
 * Shows the tracks of a lyrics item in a ListBox. When the item passed in args is not yet loaded,
 * a product request fetches the full data. Service events arrive through onTaskEvent: a MediaEvent
 * carrying LyricsInfo is merged in and the list refreshes, while failures may fall back to a
 * config request, whose success starts the product request again. When the first item image loads,
 * a Balloon is placed above the list, and key releases move focus between the two. The lock guards
 * list and balloon changes shared by the paint, key-release, image and task callbacks; onHide
 * stops the request and marks the screen destroyed.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LyricsScreen extends BaseScreen implements TaskListener, EventListener {
    /**
     * Which request is repeated when the error message is accepted: 20 for the product request, 21
     * for the config request. Any other value repeats nothing.
     */
    private int retryKind;
    private ListBox list;
    /**
     * The widget that receives key events: the list, or the balloon after focus has moved up onto
     * it.
     */
    private ListenableWidget activeView;
    private Balloon balloon;
    /**
     * Latest request. onTaskEvent ignores events from any other source, so late events from a
     * replaced request are dropped.
     */
    private ServiceRequest request;
    private Object lock = new Object();
    private LyricsInfo lyricsInfo;
    /**
     * Set under lock in onHide so a late onImageLoaded creates no balloon.
     */
    private volatile boolean destroyed = false;
    private ItemAdapter adapter;
    private static Class<?> playerScreenClass;

    public final void onEnter(Hashtable args) {
        super.onEnter(args);
        try {
            // A null args table, or a value of another type, throws and is handled by going back
            // to the previous screen.
            lyricsInfo = (LyricsInfo) (args != null ? args.get("lyricsTitle") : null);
            if (lyricsInfo == null)
                lyricsInfo = (LyricsInfo) args.get("lyricsTitle");
        } catch (Throwable t) {
            baseCanvas.goBack();
            return;
        }
        baseHeader.setSlotText((byte) 1, getString((short) 4370));
        baseFooter.setRightText(getString((short) 4619));
        if (supportsPointerMotion()) {
            baseFooter.setLeftText(null);
        } else {
            baseFooter.setLeftText(getString((short) 4609));
        }
        baseDataLoaded = false;
        list = new ListBox();
        list.setScrollBarStyle(baseResources.getSection((byte) 12));
        list.setStyle(baseResources.getSection((byte) 14));
        list.setArrowFocusImage(getImage((short) 29203));
        list.setArrowImage(getImage((short) 30241));
        list.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseFooterTop - baseHeaderHeight);
        // In mirrored layout, the extra row-height padding moves from the third padding argument
        // to the fourth.
        if (baseMirrored) {
            list.setPadding(1, 1, baseMargin, baseMargin + baseRowHeight);
        } else {
            list.setPadding(1, 1, baseMargin + baseRowHeight, baseMargin);
        }
        list.updateLayout();
        list.addListener(this);
        // The list starts with key focus; the balloon can take it only after an image load has
        // created it.
        activeView = list;
        baseScreenStack.add(list, 0);
        adapter = new ItemAdapter(basePalette,
                baseResources.getSection((byte) 13),
                baseResources.getSection((byte) 14),
                baseResources.getSection((byte) 12),
                baseResources.getSection((byte) 15),
                baseResources.getSection((byte) 5),
                getImage((short) 30240),
                baseMargin,
                baseRowHeight);
        list.setModel(adapter);
        adapter.setPlaylist(lyricsInfo);
        // Unloaded data starts a product request, and its result arrives through onTaskEvent;
        // loaded data is shown at once.
        if (!lyricsInfo.isLoaded()) {
            startProductRequest();
        } else {
            list.invalidate();
            list.applyBounds();
        }
        EventTracker.track(this, 20, 0, 400);
    }

    /**
     * Terminating the request and setting destroyed happen under the same lock that onImageLoaded
     * holds, so an image callback either finishes first or sees destroyed and adds no balloon.
     */
    public final synchronized void onHide() {
        super.onHide();
        if (list != null) {
            baseScreenStack.remove(list);
            list.stopWorker();
        }
        synchronized (lock) {
            if (request != null) {
                request.terminate();
            }
            destroyed = true;
            if (balloon != null) {
                baseScreenStack.remove(balloon);
            }
        }
    }

    /**
     * Drawn in order: background, list, balloon, then the shared views on top. The list and
     * balloon are drawn under lock, so an image or task callback cannot swap them in the middle of
     * a paint.
     */
    public final void paint(Graphics canvas) {
        super.paintBackground(canvas);
        synchronized (lock) {
            list.paint(canvas);
            if (balloon != null)
                balloon.paint(canvas);
        }
        paintViews(canvas);
    }

    /**
     * Footer selections go to handleDialogResult whether or not the superclass handled them. A
     * list selection opens PlayerScreen only for a Track item, passing every track and that
     * track's index. Always returns true.
     */
    public final boolean onSelect(Object source, Object data) {
        if (super.onSelect(source, data)) {
            if (source.equals(baseFooter))
                handleDialogResult(TwoSidedItem.LEFT.equals(data));
            return true;
        }
        if (source.equals(baseFooter)) {
            handleDialogResult(TwoSidedItem.LEFT.equals(data));
        } else if (source.equals(list)) {
            int index = (Integer) data;
            ItemAdapter adapter = (ItemAdapter) list.getModel();
            Object item = adapter.getItemAt(index);
            if (item instanceof Track) {
                Hashtable args = new Hashtable();
                args.put("tagLibrary", adapter.getTracks());
                args.put("tagSearchIndex", new Integer(adapter.indexOfTrack((Track) item)));
                baseCanvas.setScreen(playerScreenClass == null ? (playerScreenClass = loadClass("unnamed.PlayerScreen")) : playerScreenClass, args, false);
            }
        }
        return true;
    }

    /**
     * When basePendingAction is 4, accepting repeats the request named by retryKind and closes the
     * dialog, and declining goes back; both reset the pending action to 0. With any other pending
     * action, declining also goes back.
     */
    private void handleDialogResult(boolean accepted) {
        if (basePendingAction == 4) {
            if (accepted) {
                switch (retryKind) {
                    case 20:
                        startProductRequest();
                        break;
                    case 21:
                        startConfigRequest();
                        break;
                    default:
                        break;
                }
                basePendingAction = 0;
                hideDialog();
            } else {
                basePendingAction = 0;
                baseCanvas.goBack();
            }
        } else if (!accepted) {
            baseCanvas.goBack();
        } else {
            if (accepted) {
                // Any other acceptance is replayed as a release of FIRE.
                onKeyReleased(0, Canvas.FIRE);
            }
        }
    }

    /**
     * The superclass handles the key first; only keys it leaves unhandled reach activeView.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (super.onKeyPressed(keyCode, gameAction))
            return true;
        if (activeView != null)
            return activeView.keyPressed(keyCode, gameAction);
        return false;
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        if (super.onKeyRepeated(keyCode, gameAction))
            return true;
        if (activeView == null)
            return false;
        return activeView.keyRepeated(keyCode, gameAction);
    }

    public final boolean onKeyReleased(int keyCode, int gameAction) {
        if (super.onKeyReleased(keyCode, gameAction))
            return true;
        if (activeView == null)
            return false;
        synchronized (lock) {
            // moving up from the top of the list focuses the balloon, moving down leaves it again
            if (balloon != null && (activeView instanceof TweetListView || activeView instanceof ListBox)) {
                if ((list.isFirstSelected() || !list.hasSelectable()) && gameAction == Canvas.UP) {
                    list.setSelected(-1);
                    list.applyBounds();
                    balloon.setSelected(true);
                    balloon.applyBounds();
                    activeView = balloon;
                    return true;
                }
            }
            if (activeView instanceof Balloon && gameAction == Canvas.DOWN) {
                balloon.setSelected(false);
                balloon.applyBounds();
                list.selectFirst();
                list.applyBounds();
                activeView = list;
                list.keyReleased(0, Canvas.LEFT);
                return true;
            }
            // Any other key release goes to whichever widget has focus.
            return activeView.keyReleased(keyCode, gameAction);
        }
    }

    /**
     * Handles events only from the current request. Codes 1 to 3 update the progress dialog. Code
     * 7 carries a ServiceError or a MediaEvent, codes 8 and 10 an ErrorCodeException, and code 9 a
     * ServiceError or a ConfigResponse.
     */
    public final void onTaskEvent(Object source, int event, Object result) {
        if (source != request) {
            return;
        }
        switch (event) {
            case 1:
                Integer progress = (Integer) result;
                setDialogProgress(progress.intValue());
                break;
            case 2:
                Integer selection = (Integer) result;
                setDialogSelection(selection.intValue());
                break;
            case 3:
                refreshDialog();
                break;
            case 7:
                if (result instanceof ServiceError) {
                    ServiceError error = (ServiceError) result;
                    // A retryable error goes straight to a config request and shows no message.
                    // Any other error goes to handleLoadError, and if that does not handle it, a
                    // message is shown; accepting the message repeats the product request.
                    if (error.isRetryable()) {
                        this.startConfigRequest();
                    } else {
                        boolean handled = handleLoadError(error);
                        if (!handled) {
                            this.retryKind = 20;
                            showMessage(this.getString((short) 4416),
                                    AppUtil.describe(error),
                                    false,
                                    error.isRecoverable());
                        }
                    }
                } else if (result instanceof MediaEvent) {
                    // The retry is allowed again on product success and used up before a config
                    // retry.
                    AppConfig.allowRetry();
                    synchronized (this.lock) {
                        Object payload = ((MediaEvent) result).getPayload();
                        if (payload instanceof LyricsInfo) {
                            LyricsInfo info = (LyricsInfo) payload;
                            this.lyricsInfo.merge(info);
                            this.lyricsInfo.setLoaded(true);
                            this.adapter.setPlaylist(this.lyricsInfo);
                            this.list.invalidate();
                            this.list.applyBounds();
                        }
                    }
                }
                break;
            case 8:
            case 10: {
                ErrorCodeException error = (ErrorCodeException) result;
                boolean handled = handleException(error, true);
                if (!handled) {
                    // Falls back to a config request only when a retry is allowed and the
                    // error allows a retry. Otherwise it shows a message whose acceptance retries
                    // the product request.
                    if (!AppConfig.isRetryAllowed() || !error.canRetry()) {
                        this.retryKind = 20;
                        showMessage(this.getString((short) 4416),
                                AppUtil.describe(error),
                                false,
                                error.isRecoverable());
                    } else {
                        // Retry is disallowed before the config request, so a second failure of
                        // this kind shows the message instead of starting another config request,
                        // until a MediaEvent allows retry again.
                        AppConfig.disallowRetry();
                        this.startConfigRequest();
                    }
                }
                break;
            }
            case 9:
                if (result instanceof ServiceError) {
                    ServiceError error = (ServiceError) result;
                    boolean handled = handleLoadError(error);
                    if (!handled) {
                        // Accepting this message repeats the config request, not the product
                        // request.
                        this.retryKind = 21;
                        showMessage(this.getString((short) 4416),
                                AppUtil.describe(error),
                                false,
                                error.isRecoverable());
                    }
                } else if (result instanceof ConfigResponse) {
                    AppConfig2.loadServerParams((ConfigResponse) result);
                    // After a retryable failure, a config success leads back to a product request;
                    // a true result from showAccountState stops the sequence here.
                    boolean stateChange = super.showAccountState();
                    if (!stateChange) {
                        if (AppConfig2.isSameModel()) {
                            this.startProductRequest();
                        } else {
                            showMessage(this.getString((short) 4416),
                                    this.getString((short) 5440), true, false);
                        }
                    }
                } else {
                    // Any other code-9 result, including null, shows a fixed message.
                    showMessage(this.getString((short) 4416),
                            this.getString((short) 5442), true, false);
                }
                break;
        }
    }

    /**
     * Each start replaces request, so events still coming from the previous request fail the
     * source check in onTaskEvent.
     */
    private void startConfigRequest() {
        this.request = RequestFactory.createRequest(this, null);
        this.request.requestConfig();
        this.request.start();
    }

    private void startProductRequest() {
        this.request = RequestFactory.createRequest(this, null);
        // The id is sent with a "product:" prefix; for example, id 42 becomes product:42.
        this.request.requestSmoid(new StringBuffer().append("product:").append(this.lyricsInfo.getId()).toString());
        this.request.start();
    }

    /**
     * A null image removes any balloon, gives key focus back to the list if the balloon had it,
     * and restores the list to the full height between header and footer. A non-null image is set
     * on the item. The first one creates the balloon, unless onHide has already run, in which case
     * the method returns before the flush. Each later image only replaces the balloon's item.
     */
    public final void onImageLoaded(Item item, Image image) {
        if (image == null) {
            synchronized (lock) {
                if (balloon != null) {
                    synchronized (lock) {
                        baseScreenStack.remove(balloon);
                        if (activeView == balloon)
                            activeView = list;
                        balloon = null;
                        list.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseFooterTop - baseHeaderHeight);
                        list.updateLayout();
                        list.applyBounds();
                    }
                }
            }
        } else {
            item.setImage(image);
            synchronized (lock) {
                // first image: create the balloon and shrink the list below it
                if (balloon == null) {
                    if (!destroyed) {
                        Balloon newBalloon = showView(this);
                        balloon = newBalloon;
                        int selectedIndex = list.getSelected();
                        int scrollPos = list.getAhead();
                        // Example: a header height of 30 and a balloon height of 80 put the list
                        // at y 110, with a height of baseFooterTop minus 110.
                        int y = baseHeaderHeight + newBalloon.getHeight();
                        list.setBounds(0, y, baseCanvas.getWidth(), baseFooterTop - y);
                        list.updateLayout();
                        // After the re-layout, a pointer-driven list gets back its earlier
                        // getAhead value, and a key-driven list its earlier selected row.
                        if (supportsPointerMotion()) {
                            list.adjustWithin(scrollPos);
                        } else {
                            list.setSelected(selectedIndex);
                        }
                        list.applyBounds();
                    } else {
                        return;
                    }
                }
                balloon.setItem(item);
                balloon.applyBounds();
            }
        }
        EventTracker.flush();
    }

    /**
     * Turns a missing class into an Error; onSelect stores the result, so the lookup runs only
     * once.
     */
    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
