/*
 * Base class for every screen of the app, which shares one set of chrome widgets among all
 * screens: a header bar, a two-label footer, a pop-up menu and a modal list dialog. init stores
 * the midlet and canvas and the scale factors against a 240x320 design. setResources then calls
 * loadLayout, which builds the static widgets from resource values, so init must run first. Each
 * screen's onEnter resets the widget stack and the menu and registers itself as listener, and
 * onHide undoes that. Key and pointer input goes to the footer, then an open dialog or menu, then
 * the screen's own widgets. onSelect turns footer soft keys, dialog choices (keyed by
 * basePendingAction) and menu item ids into navigation through screen classes loaded by name.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import shazam.DisplayCanvas;
import shazam.ShazamMidlet;

/**
 * Subclasses supply paint and may override the lifecycle and input hooks, but share every static
 * widget below, so a change made by one screen is seen by the next one shown.
 */
public abstract class BaseScreen implements SelectionListener {
    /**
     * Stays false unless the device property read in setResources is "true" in any letter case;
     * shareResult drops its email option while this is false.
     */
    private static boolean shareByEmail = false;
    /**
     * Canvas width divided by 240, set in init and used only by scaleWidth; a 176-pixel-wide
     * canvas gives about 0.733.
     */
    private static float scaleX;
    private static float scaleY;
    protected static ShazamMidlet baseMidlet;
    protected static DisplayCanvas baseCanvas;
    protected static Resources baseResources;
    /**
     * Set by loadLayout: true for a supported language that LocaleInfo does not report as
     * right-to-left, and also true for any unsupported language. Passed to Layout.setReversed, and
     * it picks which padding side gets the extra baseRowHeight in the dialog and in panels.
     */
    protected static boolean baseMirrored;
    protected static TextMetrics basePalette;
    protected static int baseMargin;
    /**
     * Scaled resource value used as the scroll bar thumb width of the menu, dialog and panels, and
     * as extra padding on the side where that scroll bar sits.
     */
    protected static int baseRowHeight;
    /**
     * Holds the widgets currently on screen, each with a layer number: panels 0, balloons 1, menu
     * 4, dialog 5, footer 6. onPointerDown hit-tests through find.
     */
    protected static ScreenStack baseScreenStack = new ScreenStack();
    protected static TriSlotBar baseHeader;
    protected static TwoSidedItem baseFooter;
    protected static ListMenu baseMenu;
    /**
     * Footer labels saved before the menu or a dialog replaces them and restored by closeMenu and
     * hideDialog; loadLayout clears both, because it builds a new footer.
     */
    private static String savedLeftLabel;
    private static String savedRightLabel;
    /**
     * Set true in onEnter once a footer exists; the left soft key opens the menu only while this
     * is true.
     */
    protected static boolean baseDataLoaded;
    protected static ItemList baseDialog;
    /**
     * Action code of the open dialog, read by onSelect: 1 exits and 2 restarts on the first
     * choice, 3 goes back, 5 handles account messages and 6 shares. 4 and 10 fall to the default
     * branch and do nothing.
     */
    protected static int basePendingAction;
    /**
     * Widget hit by the last pointer press. Drag and release events go to it even after the
     * pointer leaves it, and it is null when the press was ignored.
     */
    private ListenableWidget hoveredTarget;
    /**
     * Header height, footer top and content height are derived together in loadLayout; content
     * height is always footer top minus header height.
     */
    protected static int baseHeaderHeight;
    protected static int baseFooterTop;
    protected static int baseContentHeight;
    /**
     * Balloon geometry used by showViewWithFlag and to size the frame reported to AppConfig; every
     * value passes through scaleWidth or scaleHeight, so none is below 1.
     */
    private static int balloonHeight;
    private static int balloonSideMargin;
    private static int balloonVerticalMargin;
    private static int balloonBorder;
    private static int balloonInset;
    /**
     * Set by subclasses; ids 3 and 4 make tagging replace the current screen instead of stacking,
     * and the id is passed to the help screen.
     */
    protected int baseScreenId = 0;
    /**
     * Screen classes are resolved by name through loadClass on first use and cached in these
     * fields, so each Class.forName runs once per class.
     */
    private static Class shareScreenClass;
    private static Class settingsScreenClass;
    private static Class helpScreenClass;
    private static Class taggingScreenClass;
    private static Class homeScreenClass;
    private static Class loginScreenClass;
    private static Class lyricsScreenClass;
    private static Class albumScreenClass;
    private static Class searchResultsScreenClass;
    private static Class searchScreenClass;
    private static Class intentScreenClass;
    private static Class tagListScreenClass;

    /**
     * Must precede setResources and any other static call that reads baseCanvas. For a 176x208
     * canvas, scaleX is 176/240 (about 0.733) and scaleY is 208/320 = 0.65.
     */
    public static void init(ShazamMidlet midlet, DisplayCanvas canvas) {
        baseMidlet = midlet;
        baseCanvas = canvas;
        // layouts are designed for a 240x320 screen
        scaleX = canvas.getWidth() / 240.0F;
        scaleY = canvas.getHeight() / 320.0F;
    }

    /**
     * Installs the resources, hands them to ShamlParser, sets the ValueSlider time window from
     * resource 1552 and reads the email-share property. Only then does it build the layout,
     * because loadLayout needs baseResources.
     */
    public static void setResources(Resources resources) {
        baseResources = resources;
        ShamlParser.setResourceLoader(resources);
        ValueSlider.setWindowMillis(resources.getInt((short) 1552));
        String property;
        // An absent property keeps the default false; any value other than "true", ignoring case,
        // turns email sharing off.
        if ((property = DeviceInfo.getProperty("Shazam-ShareByEmail")) != null) {
            shareByEmail = property.toLowerCase().equals("true");
        }

        loadLayout(baseCanvas.getWidth(), baseCanvas.getHeight());
    }

    protected static String getString(short id) {
        return baseResources.getResourceText(id);
    }

    protected static Image getImage(short id) {
        return baseResources.getResource(id).createImage();
    }

    /**
     * Before setResources has run there is nothing to rebuild, so only the canvas is advanced;
     * afterwards every shared widget is rebuilt at the new size before goForward.
     */
    public static synchronized void resize(int width, int height) {
        if (baseResources != null) {
            loadLayout(width, height);
        }

        baseCanvas.goForward();
    }

    /**
     * Called before the canvas relayouts for a new size; a screen may save its state here, and
     * returns false to keep its layout.
     */
    public boolean prepareResize() {
        return true;
    }

    /**
     * Rebuilds every shared widget for the given size. It clears the stack and the saved footer
     * labels first, because those refer to widgets that are about to be replaced. All sizes come
     * from resource integers passed through scaleWidth or scaleHeight. Any Throwable thrown during
     * the build ends in an error Alert instead of propagating.
     */
    private static void loadLayout(int width, int height) {
        try {
            baseScreenStack.clear();
            savedLeftLabel = null;
            savedRightLabel = null;
            String language = AppConfig.getLocaleInfo().getLanguage();
            // Languages the resources do not support fall back to the same value as a
            // left-to-right language.
            if (baseResources.isLanguageSupported(language)) {
                baseMirrored = !LocaleInfo.isRtlLanguage(language);
            } else {
                baseMirrored = true;
            }

            Layout.setReversed(baseMirrored);
            basePalette = baseResources.getSection((byte) 1);
            baseMargin = scaleWidth(baseResources.getInt((short) 28693));
            int headerPadding = scaleWidth(baseResources.getInt((short) 28704));
            TextMetrics headerPalette = baseResources.getSection((byte) 3);
            // Tiled to the full canvas width; the tiled image's height becomes the header height.
            Image headerImage = ImageUtil.tileToWidth(getImage((short) 28688), width);
            (baseHeader = new TriSlotBar()).setBounds(0, 0, width, headerImage.getHeight());
            baseHeader.setPadding(0, 0, headerPadding, headerPadding);
            baseHeader.setStyle(headerPalette);
            baseHeader.setBackground(headerImage);
            Image footerImage = headerImage;
            // With pointer motion the footer gets its own background image; otherwise it reuses
            // the header image, so footer and header are the same height.
            if (supportsPointerMotion()) {
                footerImage = ImageUtil.tileToWidth(getImage((short) 28689), width);
            }

            baseHeaderHeight = baseHeader.getHeight();
            // Example: height 320 with 30-pixel header and footer images gives footer top 290 and
            // content height 260.
            baseFooterTop = height - footerImage.getHeight();
            baseContentHeight = baseFooterTop - baseHeaderHeight;
            int footerPadding = scaleWidth(baseResources.getInt((short) 28720));
            (baseFooter = new TwoSidedItem(supportsPointerMotion())).setBounds(0, baseFooterTop, width, footerImage.getHeight());
            baseFooter.setPadding(0, 0, footerPadding, footerPadding);
            baseFooter.setStyle(baseResources.getSection((byte) 4));
            baseFooter.setFocusStyle(baseResources.getSection((byte) 5));
            baseFooter.setBackground(footerImage);
            Image flippedImage;
            // The footer image is the header image rotated by 180 degrees
            baseFooter.setImage(Image.createImage(flippedImage = getImage((short) 28688), 0, 0, flippedImage.getWidth(), flippedImage.getHeight(), Sprite.TRANS_ROT180));
            int menuWidth = scaleWidth(baseResources.getInt((short) 28725));
            (baseMenu = new ListMenu(supportsPointerMotion())).setStyle(baseResources.getSection((byte) 6));
            baseMenu.setHighlightStyle(baseResources.getSection((byte) 7));
            baseMenu.setScrollBarStyle(baseResources.getSection((byte) 12));
            // Only the x inset is given here; the calls that follow set the menu's bottom, maximum
            // height and maximum width.
            baseMenu.setBounds(menuWidth, -1, -1, -1);
            baseMenu.setBorderWidth(scaleWidth(baseResources.getInt((short) 28729)));
            // Limited to the content area so the open menu never covers the header or footer.
            baseMenu.setMaxHeight(baseFooterTop - baseHeaderHeight);
            baseMenu.setBottom(baseFooterTop);
            baseRowHeight = scaleWidth(baseResources.getInt((short) 28768));
            baseMenu.setThumbWidth(baseRowHeight);
            // In the non-mirrored case the right edge is pulled in by the same menuWidth inset
            // that x uses on the left.
            if (!baseMirrored) {
                baseMenu.setRight(width - menuWidth);
            }

            baseMenu.setMaxWidth(scaleWidth(baseResources.getInt((short) 28726)));
            int menuPaddingVertical = scaleHeight(baseResources.getInt((short) 28731));
            int menuPaddingHorizontal = scaleHeight(baseResources.getInt((short) 28732));
            int focusedItemHeight;
            // The pointer and key variants come from different resources; the value chosen is used
            // as item spacing a few lines below.
            if (supportsPointerMotion()) {
                focusedItemHeight = scaleHeight(baseResources.getInt((short) 28734));
            } else {
                focusedItemHeight = scaleHeight(baseResources.getInt((short) 28733));
            }

            baseMenu.setPadding(menuPaddingVertical, menuPaddingVertical, menuPaddingHorizontal, menuPaddingHorizontal);
            baseMenu.setPadding(scaleHeight(baseResources.getInt((short) 28733)));
            baseMenu.setSpacing(focusedItemHeight);
            baseMenu.disableNumbering(false);
            (baseDialog = new ItemList()).setStyle(baseResources.getSection((byte) 8));
            baseDialog.setItemStyle(baseResources.getSection((byte) 9));
            baseDialog.setSelectedStyle(baseResources.getSection((byte) 10));
            baseDialog.setLineStyle(baseResources.getSection((byte) 11));
            baseDialog.setScrollBarStyle(baseResources.getSection((byte) 12));
            baseRowHeight = scaleWidth(baseResources.getInt((short) 28768));
            baseDialog.setThumbWidth(baseRowHeight);
            int dialogMargin = scaleWidth(baseResources.getInt((short) 28752));
            // Horizontally centered with equal margins: at width 240 and a scaled margin of 10,
            // the dialog spans x 10 to 230 (width 220). Its height is the content height minus one
            // more scaled resource value.
            baseDialog.setBounds(dialogMargin, -1, width - 2 * dialogMargin, baseFooterTop - baseHeaderHeight - scaleHeight(baseResources.getInt((short) 28753)));
            baseDialog.setBottomY(baseFooterTop);
            baseDialog.setBorderWidth(scaleWidth(baseResources.getInt((short) 28762)));
            int dialogPaddingHorizontal = scaleWidth(baseResources.getInt((short) 28754));
            int dialogPaddingVertical = scaleHeight(baseResources.getInt((short) 28754));
            // Puts the scroll bar room (baseRowHeight) in the fourth padding value when mirrored
            // and in the third otherwise, matching addPanel.
            if (baseMirrored) {
                baseDialog.setPadding(dialogPaddingVertical, dialogPaddingVertical, dialogPaddingHorizontal, dialogPaddingHorizontal + baseRowHeight);
            } else {
                baseDialog.setPadding(dialogPaddingVertical, dialogPaddingVertical, dialogPaddingHorizontal + baseRowHeight, dialogPaddingHorizontal);
            }

            baseDialog.setItemPadding(scaleWidth(baseResources.getInt((short) 28758)));
            baseDialog.setSpacing(scaleHeight(baseResources.getInt((short) 28759)));
            balloonHeight = scaleHeight(baseResources.getInt((short) 517));
            balloonSideMargin = scaleWidth(baseResources.getInt((short) 28786));
            balloonVerticalMargin = scaleHeight(baseResources.getInt((short) 28787));
            balloonBorder = scaleWidth(baseResources.getInt((short) 28784));
            balloonInset = scaleWidth(baseResources.getInt((short) 28785));
            // The frame is the canvas minus twice the balloon's side margin, border and inset:
            // with 5, 2 and 3 on a 240-pixel canvas it is 240 - 2*10 = 220. The height is worked
            // out the same way from balloonHeight.
            AppConfig.setFrameWidth(width - 2 * (balloonSideMargin + balloonBorder + balloonInset));
            AppConfig.setFrameHeight(balloonHeight - 2 * (balloonVerticalMargin + balloonBorder + balloonInset));
        } catch (Throwable e) {
            Navigator navigator = baseMidlet;
            Alert alert;
            (alert = new Alert("Resources Error", "Exception loading default resources and views", null, AlertType.ERROR)).setTimeout(-2);
            alert.setCommandListener(navigator);
            navigator.getDisplay().setCurrent(alert);
        }
    }

    /**
     * Scaled balloon height, the same value showViewWithFlag gives each balloon.
     */
    protected static int getViewHeight() {
        return balloonHeight;
    }

    /**
     * Places the balloon just below the header.
     */
    protected final Balloon showView(SelectionListener listener) {
        return showViewWithFlag(listener, false);
    }

    /**
     * Builds a new full-width Balloon on every call, pushes it on layer 1 and returns it to be
     * filled. With fromTop it starts at y 0 and overlaps the header.
     */
    protected static Balloon showViewWithFlag(SelectionListener listener, boolean fromTop) {
        Balloon balloon;
        (balloon = new Balloon()).setStyle(basePalette);
        balloon.setItemPalette(baseResources.getSection((byte) 15));
        balloon.setBorder(balloonBorder);
        balloon.setInset(balloonInset);
        balloon.setBounds(0, fromTop ? 0 : baseHeaderHeight, baseCanvas.getWidth(), balloonHeight);
        balloon.setPadding(balloonVerticalMargin, balloonVerticalMargin, balloonSideMargin, balloonSideMargin);
        balloon.addListener(listener);
        baseScreenStack.add(balloon, 1);
        return balloon;
    }

    /**
     * Creates a rich text panel filling the content area between header and footer, with scroll
     * bar room on the side picked by baseMirrored. Pass false for addToStack when the caller will
     * place it on the stack itself.
     */
    protected final RichTextField addPanel(SelectionListener listener, boolean addToStack) {
        RichTextField panel;
        (panel = new RichTextField()).addListener(listener);
        panel.setStyle(basePalette);
        panel.setScrollBarStyle(baseResources.getSection((byte) 12));
        panel.setThumbWidth(baseRowHeight);
        panel.setBaseStyle(baseResources.getSection((byte) 16));
        panel.setActiveStyle(baseResources.getSection((byte) 17));
        panel.setDisabledStyle(baseResources.getSection((byte) 18));
        panel.setHighlightStyle(baseResources.getSection((byte) 19));
        panel.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), baseFooterTop - baseHeaderHeight);
        if (baseMirrored) {
            panel.setPadding(baseMargin, baseMargin, baseMargin, baseMargin + baseRowHeight);
        } else {
            panel.setPadding(baseMargin, baseMargin, baseMargin + baseRowHeight, baseMargin);
        }

        if (addToStack) {
            baseScreenStack.add(panel, 0);
        }

        return panel;
    }

    /**
     * Does nothing before init, so it can be called during startup.
     */
    public static void repaint() {
        if (baseCanvas != null) {
            baseCanvas.repaint();
        }

    }

    public static void repaintRegion(int x, int y, int width, int height) {
        if (baseCanvas != null) {
            baseCanvas.repaint(x, y, width, height);
        }

    }

    /**
     * Before init this and the three sibling getters return 9999, which onKeyPressed and
     * onKeyReleased compare incoming key codes against.
     */
    public static int getKeyLeft() {
        if (baseCanvas != null) {
            return baseCanvas.getLeftSoftKey();
        } else {
            return 9999;
        }
    }

    public static int getKeyRight() {
        if (baseCanvas != null) {
            return baseCanvas.getRightSoftKey();
        } else {
            return 9999;
        }
    }

    public static int getKeyBack() {
        if (baseCanvas != null) {
            return baseCanvas.getBackKey();
        } else {
            return 9999;
        }
    }

    public static int getKeyClear() {
        if (baseCanvas != null) {
            return baseCanvas.getClearKey();
        } else {
            return 9999;
        }
    }

    /**
     * Needs both pointer presses and drag events; this decides the footer mode, the footer image,
     * menu spacing and whether key releases are routed. It reads baseCanvas directly, so init must
     * have run.
     */
    public static boolean supportsPointerMotion() {
        if (baseCanvas.hasPointerEvents() && baseCanvas.hasPointerMotionEvents()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scales a design-space width and clamps the result to at least 1, so a resource value of 0
     * still yields a 1-pixel size.
     */
    public static int scaleWidth(int value) {
        value = Layout.round(scaleX * (float) value);
        if (value < 1) {
            value = 1;
        }

        return value;
    }

    /**
     * Same as scaleWidth but uses the vertical factor from init.
     */
    public static int scaleHeight(int value) {
        value = Layout.round(scaleY * (float) value);
        if (value < 1) {
            value = 1;
        }

        return value;
    }

    /**
     * Resets the shared chrome for the entering screen: it clears the stack, blanks all three
     * header slots and both footer labels, then puts the footer back on layer 6. The menu is
     * rebuilt from scratch, each item's id doubling as the resource id of its label. The default
     * selection is index 1 on any screen other than HomeScreen, else index 0.
     */
    public void onEnter(Hashtable params) {
        baseScreenStack.clear();
        if (baseHeader != null) {
            baseHeader.setSlotText((byte) 0, "");
            baseHeader.setSlotText((byte) 1, "");
            baseHeader.setSlotText((byte) 2, "");
        }

        if (baseFooter != null) {
            baseFooter.setLeftText(null);
            baseFooter.setRightText(null);
            baseDataLoaded = true;
            baseScreenStack.add(baseFooter, 6);
        }

        if (baseMenu != null) {
            baseMenu.clearItems();
            int selectedIndex = 0;
            Track track;
            // This item appears only on a PlayerScreen whose current track exists and has a
            // non-zero timestamp.
            if (this instanceof PlayerScreen && (track = ((PlayerScreen) this).getCurrentTrack()) != null && track.getTimestamp() != 0L) {
                baseMenu.addItem(4400, baseResources.getResourceText((short) 4400));
            }

            if (!(this instanceof HomeScreen)) {
                baseMenu.addItem(4621, baseResources.getResourceText((short) 4621));
                selectedIndex = 1;
            }

            baseMenu.addItem(4612, baseResources.getResourceText((short) 4612));
            if (AppConfig.getTagLibrary().size() > 0) {
                baseMenu.addItem(4358, baseResources.getResourceText((short) 4358));
            }

            baseMenu.addItem(4359, baseResources.getResourceText((short) 4359));
            // Shown only when baseMirrored is true and search is available either in the app or
            // through a URL.
            if (baseMirrored && (AppConfig2.hasSearch() || AppConfig2.getSearchUrl() != null)) {
                baseMenu.addItem(4369, baseResources.getResourceText((short) 4369));
            }

            baseMenu.addItem(4361, baseResources.getResourceText((short) 4361));
            if (AppConfig2.canShare()) {
                baseMenu.addItem(6166, baseResources.getResourceText((short) 6166));
            }

            baseMenu.addItem(4365, baseResources.getResourceText((short) 4365));
            baseMenu.addItem(4617, baseResources.getResourceText((short) 4617));
            baseMenu.setDefaultSelected(selectedIndex);

            // The test item needs both resource 1520 and string 1521. Any error looking them up is
            // swallowed so the rest of the menu still appears.
            try {
                if (baseResources.getResource((short) 1520) != null && baseResources.getString((short) 1521) != null) {
                    baseMenu.addItem(1520, "[DEV] Test");
                }
            } catch (Throwable e) {
            }

            baseMenu.updateLayout();
        }

        // These three registrations are removed in onHide, so onEnter and onHide must be called in
        // pairs for each screen.
        if (baseFooter != null) {
            baseFooter.addListener(this);
        }

        if (baseMenu != null) {
            baseMenu.addListener(this);
        }

        if (baseDialog != null) {
            baseDialog.addListener(this);
        }

    }

    /**
     * Besides dropping the listeners, it stops the menu's and dialog's workers, so a hidden screen
     * leaves none of them running.
     */
    public synchronized void onHide() {
        if (baseFooter != null) {
            baseFooter.removeListener(this);
        }

        if (baseMenu != null) {
            baseMenu.removeListener(this);
            baseMenu.stopWorker();
        }

        if (baseDialog != null) {
            baseDialog.removeListener(this);
            baseDialog.stopWorker();
        }

    }

    public void onShowNotify() {
    }

    public void onHideNotify() throws InterruptedException {
    }

    /**
     * Handles key presses. The four soft or direction key codes go to the footer; every other key
     * goes to a visible dialog first, then a visible menu.
     */
    public boolean onKeyPressed(int keyCode, int gameAction) {
        if (keyCode != getKeyLeft() && keyCode != getKeyRight() && keyCode != getKeyBack() && keyCode != getKeyClear()) {
            if (baseDialog != null && baseDialog.isShown()) {
                baseDialog.keyPressed(keyCode, gameAction);
                return true;
            } else if (baseMenu != null && baseMenu.isListShown()) {
                baseMenu.keyPressed(keyCode, gameAction);
                return true;
            } else {
                return false;
            }
        } else {
            // The four soft and back keys never reach the dialog or menu; the footer's own result
            // is returned, and false when there is no footer.
            return baseFooter != null && baseFooter.keyPressed(keyCode, gameAction);
        }
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        // Only the game actions Canvas.UP and Canvas.DOWN are routed, giving the dialog
        // priority over the menu.
        if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
            return false;
        } else if (baseDialog != null && baseDialog.isShown()) {
            // A repeated UP or DOWN is passed on as a release, which the dialog and menu handle
            // the same way as in onKeyReleased.
            baseDialog.keyReleased(keyCode, gameAction);
            return true;
        } else if (baseMenu != null && baseMenu.isListShown()) {
            baseMenu.keyReleased(keyCode, gameAction);
            return true;
        } else {
            return false;
        }
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        // On pointer-motion devices every release is consumed here and routed to no widget;
        // presses are still routed in onKeyPressed.
        if (supportsPointerMotion()) {
            return true;
        } else if (keyCode != getKeyLeft() && keyCode != getKeyRight() && keyCode != getKeyBack() && keyCode != getKeyClear()) {
            if (baseDialog != null && baseDialog.isShown()) {
                baseDialog.keyReleased(keyCode, gameAction);
                return true;
            } else if (baseMenu != null && baseMenu.isListShown()) {
                baseMenu.keyReleased(keyCode, gameAction);
                return true;
            } else {
                return false;
            }
        } else {
            return baseFooter != null && baseFooter.keyReleased(keyCode, gameAction);
        }
    }

    /**
     * Finds the topmost widget under the point. The footer always receives its presses. While a
     * dialog or menu is open, a press outside it is dropped and the target cleared, so the drag
     * and release that follow go nowhere. With nothing open, the widget that was hit gets the
     * press.
     */
    public boolean onPointerDown(int x, int y) {
        this.hoveredTarget = (ListenableWidget) baseScreenStack.find(x, y);
        if (this.hoveredTarget != null) {
            if (baseFooter != null && baseFooter.equals(this.hoveredTarget)) {
                return baseFooter.pointerPressed(x, y);
            } else if (baseDialog != null && baseDialog.isShown()) {
                if (baseDialog.equals(this.hoveredTarget)) {
                    return baseDialog.pointerPressed(x, y);
                } else {
                    this.hoveredTarget = null;
                    return false;
                }
            } else if (baseMenu != null && baseMenu.isListShown()) {
                if (baseMenu.equals(this.hoveredTarget)) {
                    return baseMenu.pointerPressed(x, y);
                } else {
                    this.hoveredTarget = null;
                    return false;
                }
            } else {
                return this.hoveredTarget.pointerPressed(x, y);
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the widget captured at press time, not a new hit test, so a drag that leaves the widget
     * still reaches it.
     */
    public boolean onPointerMove(int x, int y) {
        return this.hoveredTarget != null ? this.hoveredTarget.pointerDragged(x, y) : false;
    }

    public boolean onPointerRelease(int x, int y) {
        return this.hoveredTarget != null ? this.hoveredTarget.pointerReleased(x, y) : false;
    }

    public abstract void paint(Graphics graphics);

    /**
     * Fills the whole canvas with the palette's fill color, under whatever paint draws next.
     */
    public final void paintBackground(Graphics graphics) {
        fillBackground(graphics, basePalette.getFillColor());
    }

    /**
     * Requires loadLayout to have completed, since all four widgets are dereferenced. The dialog
     * is painted last so it appears over the header, menu and footer.
     */
    public static void paintViews(Graphics graphics) {
        baseHeader.paint(graphics);
        baseMenu.paint(graphics);
        baseFooter.paint(graphics);
        baseDialog.paint(graphics);
    }

    protected static void fillBackground(Graphics graphics, int color) {
        // The previous color is restored afterwards, so the caller's Graphics state is unchanged.
        int previousColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(0, 0, baseCanvas.getWidth(), baseCanvas.getHeight());
        graphics.setColor(previousColor);
    }

    /**
     * Dispatches on which shared widget raised the event. The footer's left key confirms in an
     * open dialog or menu and otherwise opens the menu, while its right key closes whichever is
     * open. A dialog choice is handled according to basePendingAction. A menu item id becomes
     * navigation. Any other source returns false.
     */
    public boolean onSelect(Object source, Object value) {
        if (source.equals(baseFooter)) {
            if (TwoSidedItem.LEFT.equals(value)) {
                if (baseDialog.isShown()) {
                    // With a dialog or menu open, the left soft key acts as selection (FIRE). An
                    // account dialog (action 5) has no rows to select, so its left key is its
                    // first choice.
                    if (basePendingAction == 5) {
                        return onSelect(baseDialog, new Integer(0));
                    }
                    return baseDialog.keyReleased(0, Canvas.FIRE);
                } else if (baseMenu.isListShown()) {
                    baseMenu.keyReleased(0, Canvas.FIRE);
                } else {
                    // Before onEnter has set the flag, the left key does nothing and reports
                    // unhandled.
                    if (!baseDataLoaded) {
                        return false;
                    }

                    if (baseFooter != null) {
                        // The current labels are saved so closeMenu can put them back once the
                        // menu is dismissed.
                        savedLeftLabel = baseFooter.getLeftText();
                        savedRightLabel = baseFooter.getRightText();
                    }

                    baseMenu.resetSelected();
                    baseMenu.showList();
                    baseScreenStack.add(baseMenu, 4);
                    // Touch devices select menu items directly, so the left label is blank; key
                    // devices show label 4609 for selection.
                    if (supportsPointerMotion()) {
                        baseFooter.setLeftText(null);
                    } else {
                        baseFooter.setLeftText(baseResources.getResourceText((short) 4609));
                    }

                    baseFooter.setRightText(baseResources.getResourceText((short) 4619));
                    // Both widgets re-apply their bounds after the label and visibility changes.
                    baseMenu.applyBounds();
                    baseFooter.applyBounds();
                }
            } else if (TwoSidedItem.RIGHT.equals(value)) {
                if (baseDialog.isShown()) {
                    hideDialog();
                } else {
                    // The right key reports unhandled only when neither a dialog nor the menu is
                    // open.
                    if (!baseMenu.isListShown()) {
                        return false;
                    }

                    closeMenu();
                }
            }

            return true;
        } else if (source.equals(baseDialog)) {
            int choice = (Integer) value;
            int handled = 0;
            // The dialog closes and restores the saved footer labels before any navigation below
            // runs.
            hideDialog();
            // The method returns true only for actions 1, 2 and 5; actions 3 and 6 act but still
            // return false.
            switch (basePendingAction) {
                case 1:
                    // Choice 0 is the first option, so exit and restart happen only on the first
                    // one.
                    if (choice == 0) {
                        baseMidlet.notifyDestroyed();
                    }

                    handled = 1;
                    break;
                case 2:
                    if (choice == 0) {
                        baseCanvas.restart();
                    }

                    handled = 1;
                    break;
                case 3:
                    baseCanvas.goBack();
                    break;
                // Mirrors showAccountState. With a KO message, choice 0 either launches the
                // upgrade or opens the portal URL, and the screen then goes back. With a
                // registration message, the same choices are offered and then the onDialogClosed
                // hook runs instead.
                case 5:
                    if (AppConfig2.hasMessageKo()) {
                        if (AppConfig2.canUpgrade() && choice == 0) {
                            baseMidlet.launchUpgradeUrl(AppConfig2.getUpgradeMessage());
                        } else if (AppConfig2.hasPortalMessage() && choice == 0) {
                            baseMidlet.launchUrl(AppConfig2.getMessageUrl());
                        }

                        baseCanvas.goBack();
                    } else if (AppConfig2.hasRegMessage()) {
                        if (AppConfig2.hasMessageOkPair() && choice == 0) {
                            baseMidlet.launchUpgradeUrl(AppConfig2.getUpgradeMessage());
                        } else if (AppConfig2.hasPortalMessage() && choice == 0) {
                            baseMidlet.launchUrl(AppConfig2.getMessageUrl());
                        }

                        this.onDialogClosed();
                    }

                    handled = 1;
                    break;
                // Option order comes from shareResult, which fills the array from its end. For the
                // menu's share call (email allowed, extra option off), options are [5136, 5138],
                // so choice 0 opens ShareScreen with the share text and choice 1 opens a mailto
                // URL.
                case 6:
                    hideDialog();
                    if (choice == 0) {
                        Hashtable shareParams;
                        (shareParams = new Hashtable()).put("shareText", AppConfig2.getShareMessage());
                        shareParams.put("isSendShazam", new Boolean(true));
                        baseCanvas.setScreen(shareScreenClass == null ? (shareScreenClass = loadClass("unnamed.ShareScreen")) : shareScreenClass, shareParams, false);
                    } else if (choice == 1) {
                        baseMidlet.launchUrl("mailto:?subject=" + AppConfig2.getShareSubject() + "&body=" + AppConfig2.getShareMessage());
                    }
                    break;
                default:
                    break;
            }

            if (handled != 0) {
                return true;
            } else {
                return false;
            }
        } else if (source.equals(baseMenu)) {
            // Item ids are the label resource ids added in onEnter. The menu is closed and the
            // footer labels restored before any screen change.
            int itemId = (Integer) value;
            closeMenu();
            switch (itemId) {
                case 1520: {
                    // Screens 3 and 4 are replaced instead of stacked; when tagging is disabled,
                    // intent screen 12 is shown in its place.
                    boolean replace = this.baseScreenId == 4 || this.baseScreenId == 3;
                    if (!AppConfig2.isEnabled()) {
                        showIntentScreen(replace, 12);
                        break;
                    }

                    Hashtable taggingParams;
                    (taggingParams = new Hashtable()).put("useTestSample", new Boolean(true));
                    // Same screen class as startTagging, but with the test-sample flag set to
                    // true.
                    baseCanvas.setScreen(taggingScreenClass == null ? (taggingScreenClass = loadClass("unnamed.GameScreen2")) : taggingScreenClass, taggingParams, replace);
                    break;
                }
                case 4358:
                    showTagLibrary(false);
                    break;
                case 4359:
                    showChart(false);
                    break;
                case 4361:
                    baseCanvas.setScreen(settingsScreenClass == null ? (settingsScreenClass = loadClass("unnamed.GameScreen")) : settingsScreenClass, false);
                    break;
                case 4365: {
                    // The help screen is told the id of whichever screen the canvas currently
                    // shows.
                    int screenId = baseCanvas.getCurrentScreen().baseScreenId;
                    Hashtable helpParams;
                    (helpParams = new Hashtable()).put("screenId", new Integer(screenId));
                    baseCanvas.setScreen(helpScreenClass == null ? (helpScreenClass = loadClass("unnamed.MenuScreen")) : helpScreenClass, helpParams, false);
                    break;
                }
                case 4369:
                    // Opens the in-app search screen when enabled, otherwise the external search
                    // URL.
                    if (AppConfig2.hasSearch()) {
                        // Even with in-app search enabled, intent screen 20 replaces the search
                        // screen while AppConfig2.isFlagG() is false.
                        if (!AppConfig2.isFlagG()) {
                            showIntentScreen(false, 20);
                            break;
                        }

                        Hashtable searchParams = new Hashtable();
                        baseCanvas.setScreen(searchScreenClass == null ? (searchScreenClass = loadClass("unnamed.SearchScreen")) : searchScreenClass, searchParams, false);
                        break;
                    }

                    baseMidlet.launchUrl(AppConfig2.getSearchUrl());
                    break;
                case 4612:
                    startTagging(this.baseScreenId == 4 || this.baseScreenId == 3);
                    break;
                case 4617:
                    baseMidlet.quit();
                    break;
                case 4621:
                    baseCanvas.goBack();
                    break;
                case 6166:
                    // Shares with action 6, the email option allowed and the extra option off.
                    shareResult(baseResources.getResourceText((short) 6166), baseResources.getResourceText((short) 6167), (short) 6, true, false);
                    break;
                // Unknown ids report unhandled so that another handler can take them.
                default:
                    return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Undoes what opening the menu did: it hides the list, removes it from the stack, restores the
     * saved footer labels and re-applies bounds.
     */
    private static void closeMenu() {
        baseMenu.hideList();
        baseScreenStack.remove(baseMenu);
        baseFooter.setLeftText(savedLeftLabel);
        baseFooter.setRightText(savedRightLabel);
        baseMenu.applyBounds();
        baseFooter.applyBounds();
    }

    /**
     * Shows the shared dialog and records action as basePendingAction for onSelect. A dialog
     * already open is hidden first, which restores its saved labels, so the labels saved next are
     * the ones from before any dialog. When both icon arrays are non-empty, they are indexed by
     * option position and must be at least as long as options.
     */
    public static synchronized void showDialog(short action, String title, String message,
            String[] options, Image[] icons, Image[] focusedIcons, String leftLabel, String rightLabel) {
        if (baseDialog.isShown()) {
            hideDialog();
        }

        if (baseFooter != null) {
            savedLeftLabel = baseFooter.getLeftText();
            savedRightLabel = baseFooter.getRightText();
        }

        basePendingAction = action;
        baseDialog.clearProgress();
        baseDialog.clearItems();
        baseDialog.setHeader(title);
        baseDialog.setFooter(message);
        if (options != null && options.length > 0) {
            int index;
            // Alignment 1 is used for rows with icons and 0 for text-only rows; a null or empty
            // options array gives a dialog with header and footer text only.
            if (icons != null && icons.length > 0 && focusedIcons != null && focusedIcons.length > 0) {
                baseDialog.setAlignment((byte) 1);

                for (index = 0; index < options.length; ++index) {
                    baseDialog.addItem(options[index], icons[index], focusedIcons[index]);
                }
            } else {
                baseDialog.setAlignment((byte) 0);

                for (index = 0; index < options.length; ++index) {
                    baseDialog.addItem(options[index], null, null);
                }
            }
        }

        baseDialog.selectFirst(0);
        baseDialog.show();
        // The dialog goes on layer 5, above the menu's layer 4 and below the footer's layer 6.
        baseScreenStack.add(baseDialog, 5);
        baseFooter.setLeftText(leftLabel);
        baseFooter.setRightText(rightLabel);
        baseDialog.applyBounds();
        baseFooter.applyBounds();
    }

    /**
     * Returns early when no dialog is shown, so the saved labels are never restored twice.
     */
    protected static synchronized void hideDialog() {
        if (!baseDialog.isShown()) {
            return;
        }

        baseDialog.hide();
        baseScreenStack.remove(baseDialog);
        baseFooter.setLeftText(savedLeftLabel);
        baseFooter.setRightText(savedRightLabel);
        baseDialog.applyBounds();
        baseFooter.applyBounds();
    }

    /**
     * This and the two methods below only touch the dialog while it is visible, so late progress
     * updates from other work are dropped.
     */
    protected static synchronized void setDialogProgress(int progress) {
        if (baseDialog.isShown()) {
            baseDialog.setProgressMax(progress);
        }

    }

    protected static synchronized void setDialogSelection(int selection) {
        if (baseDialog.isShown()) {
            baseDialog.setProgress(selection);
        }

    }

    protected static synchronized void refreshDialog() {
        if (baseDialog.isShown()) {
            baseDialog.clearProgress();
        }

    }

    /**
     * Fatal messages use action 1, so the first choice exits the app; other messages use action 4,
     * which onSelect ignores. withChoice shows labels 5120 and 5121 on both soft keys; otherwise
     * only the right key is labelled, with 4619.
     */
    protected static void showMessage(String title, String message, boolean fatal, boolean withChoice) {
        int action;
        if (fatal) {
            action = 1;
        } else {
            action = 4;
        }

        if (withChoice) {
            showDialog((short) action, title, message, null, null, null, baseResources.getResourceText((short) 5120), baseResources.getResourceText((short) 5121));
        } else {
            showDialog((short) action, title, message, null, null, null, null, baseResources.getResourceText((short) 4619));
        }

    }

    /**
     * Only error code 1304 is handled: its message text is launched as a URL, then the screen goes
     * back or the app quits. A null exception or any other code returns false.
     */
    protected static final boolean handleException(ErrorCodeException exception, boolean goBack) {
        if (exception == null) {
            return false;
        } else if (exception.getCode() != 1304) {
            return false;
        } else {
            baseMidlet.launchUrl(exception.getMessage());
            if (goBack) {
                baseCanvas.goBack();
            } else {
                baseMidlet.quit();
            }

            return true;
        }
    }

    /**
     * Severe, payment-failed and payment-pending errors all reset the configuration and show a
     * fatal message that exits the app; other errors return false.
     */
    protected static final boolean handleLoadError(ServiceError error) {
        // Severe errors and payment failed or pending errors take the same path; the two branches
        // are identical.
        if (error.isSevere()) {
            AppConfig2.reset();
            showMessage(baseResources.getResourceText((short) 4416), error.getMessage(), true, false);
            return true;
        } else if (!error.isPaymentFailed() && !error.isPaymentPending()) {
            return false;
        } else {
            AppConfig2.reset();
            showMessage(baseResources.getResourceText((short) 4416), error.getMessage(), true, false);
            return true;
        }
    }

    /**
     * With goBack the dialog uses action 3, so selecting returns to the previous screen; otherwise
     * action 10 falls to the default branch and only closes the dialog.
     */
    public static final void showConfirm(boolean goBack) {
        int action = 10;
        if (goBack) {
            action = 3;
        }

        showDialog((short) action, baseResources.getResourceText((short) 4416), baseResources.getResourceText((short) 5504), null, null, null, null, baseResources.getResourceText((short) 4619));
    }

    /**
     * Checks account state in a fixed priority: a KO message first, then a missing service name
     * (except on TermsScreen), then a registration message. Returns true when it has shown a
     * dialog, so the caller can stop; every message dialog uses action 5.
     */
    protected final boolean showAccountState() {
        boolean needsRegistration = !(this instanceof TermsScreen);
        if (AppConfig2.hasMessageKo()) {
            // Upgrade takes precedence over a portal link; the portal labels fall back to
            // resources 5169 and 4611 when the configuration gives none.
            if (AppConfig2.canUpgrade()) {
                showDialog((short) 5, baseResources.getResourceText((short) 4496), AppConfig2.getMessageKo(), null, null, null, baseResources.getResourceText((short) 5168), baseResources.getResourceText((short) 4619));
                return true;
            }

            if (AppConfig2.hasPortalMessage()) {
                String linkLabel = AppConfig2.getMessageUrlY();
                String dismissLabel = AppConfig2.getMessageUrlN();
                if (linkLabel == null) {
                    linkLabel = baseResources.getResourceText((short) 5169);
                }

                if (dismissLabel == null) {
                    dismissLabel = baseResources.getResourceText((short) 4611);
                }

                showDialog((short) 5, baseResources.getResourceText((short) 4496), AppConfig2.getMessageKo(), null, null, null, linkLabel, dismissLabel);
                return true;
            }

            showDialog((short) 5, baseResources.getResourceText((short) 4496), AppConfig2.getMessageKo(), null, null, null, null, baseResources.getResourceText((short) 4619));
            return true;
        }

        // A missing service name resets the configuration and shows a fatal message, whose first
        // choice exits through action 1.
        if (AppConfig2.getServiceName() == null && needsRegistration) {
            AppConfig2.reset();
            String message = baseResources.getResourceText((short) 5443);
            if (AppConfig2.hasMessageKo()) {
                message = AppConfig2.getMessageKo();
            }

            showMessage(baseResources.getResourceText((short) 4416), message, true, false);
            return true;
        }

        // Same layout as the KO branch, but with the registration text, and the portal dismiss
        // label falls back to 5170 instead of 4611.
        if (AppConfig2.hasRegMessage()) {
            if (AppConfig2.hasMessageOkPair()) {
                showDialog((short) 5, baseResources.getResourceText((short) 4496), AppConfig2.getRegMessageText(), null, null, null, baseResources.getResourceText((short) 5168), baseResources.getResourceText((short) 4619));
                return true;
            }

            if (AppConfig2.hasPortalMessage()) {
                String linkLabel = AppConfig2.getMessageUrlY();
                String dismissLabel = AppConfig2.getMessageUrlN();
                if (linkLabel == null) {
                    linkLabel = baseResources.getResourceText((short) 5169);
                }

                if (dismissLabel == null) {
                    dismissLabel = baseResources.getResourceText((short) 5170);
                }

                showDialog((short) 5, baseResources.getResourceText((short) 4496), AppConfig2.getRegMessageText(), null, null, null, linkLabel, dismissLabel);
                return true;
            }

            showDialog((short) 5, baseResources.getResourceText((short) 4496), AppConfig2.getRegMessageText(), null, null, null, null, baseResources.getResourceText((short) 4619));
            return true;
        }

        return false;
    }

    protected void onDialogClosed() {
    }

    public static void logEvent(Object source, String message) {
        Log.verbose("Screen", source, message);
    }

    /**
     * When the app is disabled, intent screen 12 is shown instead of the tagging screen; otherwise
     * tagging starts with a live sample rather than the test sample.
     */
    public static void startTagging(boolean replace) {
        if (!AppConfig2.isEnabled()) {
            showIntentScreen(replace, 12);
            return;
        }

        Hashtable taggingParams;
        (taggingParams = new Hashtable()).put("useTestSample", new Boolean(false));
        baseCanvas.setScreen(taggingScreenClass == null ? (taggingScreenClass = loadClass("unnamed.GameScreen2")) : taggingScreenClass, taggingParams, replace);
    }

    /**
     * Passes no parameters and true as the replacement flag.
     */
    public static void showHomeScreen(boolean replace) {
        baseCanvas.setScreen(homeScreenClass == null ? (homeScreenClass = loadClass("unnamed.HomeScreen")) : homeScreenClass, null, true);
    }

    public static void openLoginScreen(boolean replace) {
        Hashtable params = new Hashtable();
        baseCanvas.setScreen(loginScreenClass == null ? (loginScreenClass = loadClass("unnamed.LoginScreen")) : loginScreenClass, params, false);
    }

    /**
     * Mutates the caller's table: the title resource depends on linkToTrack, and the track and
     * flag are stored under the keys the lyrics screen reads.
     */
    public static void showLyrics(Hashtable params, boolean replace, Track track, boolean linkToTrack) {
        if (linkToTrack) {
            params.put("lyricsTitle", baseResources.getResourceText((short) 4370));
            params.put("lyricsLinkToTrack", new Boolean(true));
        } else {
            params.put("lyricsTitle", baseResources.getResourceText((short) 6165));
            params.put("lyricsLinkToTrack", new Boolean(false));
        }

        params.put("lyricsTrack", track);
        baseCanvas.setScreen(lyricsScreenClass == null ? (lyricsScreenClass = loadClass("unnamed.LyricsTextScreen")) : lyricsScreenClass, params, false);
    }

    /**
     * The LyricsInfo object is stored under the same key showLyrics uses for a title string.
     */
    public static void showAlbum(Hashtable params, boolean replace, LyricsInfo info) {
        params.put("lyricsTitle", info);
        baseCanvas.setScreen(albumScreenClass == null ? (albumScreenClass = loadClass("unnamed.LyricsScreen")) : albumScreenClass, params, false);
    }

    /**
     * The search type is boxed as a Short, so the receiving screen must read it back as a Short.
     */
    public static void showSearchResults(Hashtable params, boolean replace, String query, short searchType, Object[] results) {
        params.put("searchQuery", query);
        params.put("searchType", new Short(searchType));
        params.put("searchResultsList", results);
        baseCanvas.setScreen(searchResultsScreenClass == null ? (searchResultsScreenClass = loadClass("unnamed.SearchResultsScreen")) : searchResultsScreenClass, params, false);
    }

    /**
     * The intent number is turned into a page name by AppUtil.pageName, and MainScreen receives
     * only that name.
     */
    public static void showIntentScreen(boolean replace, int intent) {
        String intentName = AppUtil.pageName(intent);
        Hashtable params;
        (params = new Hashtable()).put("intentScreen", intentName);
        baseCanvas.setScreen(intentScreenClass == null ? (intentScreenClass = loadClass("unnamed.MainScreen")) : intentScreenClass, params, replace);
    }

    /**
     * The tag list, chart and recommendations views share one screen class and differ only in the
     * library placed under the same key.
     */
    public static void showTagLibrary(boolean replace) {
        Hashtable params;
        (params = new Hashtable()).put("tagLibrary", AppConfig.getTagLibrary());
        baseCanvas.setScreen(tagListScreenClass == null ? (tagListScreenClass = loadClass("unnamed.TagBrowseScreen")) : tagListScreenClass, params, false);
    }

    /**
     * Without match support the chart is replaced by intent screen 6.
     */
    public static void showChart(boolean replace) {
        if (!AppConfig2.isMatchOn()) {
            showIntentScreen(false, 6);
            return;
        }

        Hashtable params;
        (params = new Hashtable()).put("tagLibrary", AppConfig.getChartLibrary());
        baseCanvas.setScreen(tagListScreenClass == null ? (tagListScreenClass = loadClass("unnamed.TagBrowseScreen")) : tagListScreenClass, params, false);
    }

    /**
     * Needs AppConfig2.isFlagGAlt(), else intent screen 7 is shown; the track id is passed along
     * as a Long.
     */
    public static void showRecommendations(long trackId) {
        if (!AppConfig2.isFlagGAlt()) {
            showIntentScreen(false, 7);
            return;
        }

        Hashtable params;
        (params = new Hashtable()).put("tagLibrary", AppConfig.getRecommendationsLibrary());
        params.put("recTrackId", new Long(trackId));
        baseCanvas.setScreen(tagListScreenClass == null ? (tagListScreenClass = loadClass("unnamed.TagBrowseScreen")) : tagListScreenClass, params, false);
    }

    /**
     * Builds a one- to three-option share dialog, filling the option array from its end. The email
     * option is dropped unless device sharing by email is on. Example with all three: options[2] =
     * 5138, options[1] = 5136, options[0] = 5137. With only email: [5136, 5138].
     */
    public static void shareResult(String title, String message, short action, boolean byEmail, boolean allowExtra) {
        if (!shareByEmail) {
            byEmail = false;
        }

        // Key devices get the select label 4609 on the left key; touch devices leave it blank.
        String leftLabel = null;
        if (!supportsPointerMotion()) {
            leftLabel = baseResources.getResourceText((short) 4609);
        }

        // One slot is always reserved for option 5136, which every share dialog contains.
        int count = 1;
        if (allowExtra && AppConfig2.isTwitterEnabled()) {
            count++;
        }

        if (byEmail) {
            count++;
        }

        // options are filled from the end of the array
        String[] options = new String[count];
        // Count is decremented before each store, so each write lands in the next free slot from
        // the end.
        if (byEmail) {
            count--;
            options[count] = baseResources.getResourceText((short) 5138);
        }

        count--;
        options[count] = baseResources.getResourceText((short) 5136);
        if (allowExtra && AppConfig2.isTwitterEnabled()) {
            count--;
            options[count] = baseResources.getResourceText((short) 5137);
        }

        showDialog(action, title, message, options, null, null, leftLabel, baseResources.getResourceText((short) 4619));
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, so a missing screen class
     * surfaces as an Error at the navigation call instead of a checked exception at every caller.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
