package shazam;

import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

import server.StandInServer;

/**
 * Starts the MIDlet the way MicroEmulator's headless launcher does (memory record stores, so every
 * new instance is a first run), in this JVM. The MIDlet's classes come from MicroEmulator's MIDlet
 * class loader, so its screens are reached by reflection.
 */
final class Emulated {
    /** What MicroEmulator was asked to open through the MIDlet's platformRequest. */
    static final List<String> opened = new CopyOnWriteArrayList<String>();

    static {
        // Every message is recorded, taking the text after "URL: ". If that marker is absent,
        // indexOf gives -1, so the text from its fifth character is kept.
        Message.addListener((level, title, text, cause) -> opened.add(text.substring(text.indexOf("URL: ") + 5)));
    }

    private final Common emulator;
    private MIDlet midlet;

    Emulated() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, so it is read by reflection.
        emulator = (Common) get(headless, "emulator");
        // The descriptor of the suite (pom.xml), which also turns on sharing by e-mail.
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        // MicroEmulator reads these attributes as the suite's descriptor. The MIDlet-1 class must
        // match the name restart checks.
        Files.write(jad.toPath(), ("MIDlet-Name: Music Tagger\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: unnamed\n"
                + "MIDlet-1: Music Tagger,,shazam.ShazamMidlet\nShazam-ShareByEmail: true\n").getBytes(StandardCharsets.UTF_8));
        // Memory record stores make each new instance a first run, and close empties them.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "shazam.ShazamMidlet",
                "--propertiesjad", jad.getPath()));
        // Passing Device.class makes the emulator build the phone that records vibrations.
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), Device.class);
        restart();
    }

    /** The emulated phone, keeping the vibrations the MIDlet asks for (MicroEmulator's own ignores them). */
    public static final class Device extends J2SEDevice {
        /**
         * Static and shared by every instance; nothing here clears it.
         */
        static final List<Integer> vibrations = new CopyOnWriteArrayList<Integer>();

        public boolean vibrate(int duration) {
            vibrations.add(duration);
            // Reports the vibration as done to the MIDlet.
            return true;
        }
    }

    /**
     * A new phone, registered with the stand-in service by accepting the terms, on its home screen:
     * the offers, which an account whose trial is spent is shown next, are left with Back.
     */
    static Emulated registered() throws Exception {
        Emulated app = new Emulated();
        // The left soft key accepts the terms, which registers the phone.
        app.tapSoftKey(true);
        await("the offers or the home screen", 30000, () -> app.offered() || "HomeScreen".equals(app.screenName()));
        // Only an account whose trial is spent is shown the offers here; Back leaves them.
        if (app.offered())
            app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        return app;
    }

    /** True while the upgrade screen shows the account's offers (its catalogue), once their state has been set up. */
    boolean offered() throws Exception {
        Object screen = screen();
        // Both states must be 12, so a screen still switching from another state does not count.
        return "MainScreen".equals(screenName()) && (Integer) get(screen, "_state") == 12 && (Integer) get(screen, "_oldState") == 12;
    }

    /** Opens the menu and taps its first entry, "Tag now", with the microphone hearing a sample of stubs/microphone. */
    void tagNow(String sample) throws Exception {
        // The microphone reads this property; finish clears it.
        System.setProperty("microphone.sample", "stubs/microphone/" + sample);
        tapSoftKey(true);
        tapMenu(0);
    }

    /** Starts the MIDlet (again), keeping the record stores; returns when its startApp has returned. */
    void restart() {
        // Passing true keeps the record stores, so a restart is not a first run.
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails when the launcher started no MIDlet or a different one.
        if (midlet == null || !"shazam.ShazamMidlet".equals(midlet.getClass().getName()))
            throw new AssertionError("MIDlet not started: " + midlet);
    }

    /** Destroys the MIDlet (ending its threads) and empties the record stores. */
    void close() throws Exception {
        // A MIDlet that already gave its place back is not destroyed twice.
        if (!destroyed())
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        emulator.getRecordStoreManager().deleteStores();
    }

    /**
     * Taps the left or right soft key label of the shared footer: the default device has a touch
     * screen, where the app takes its soft keys from taps (BaseScreen drops key releases there).
     */
    void tapSoftKey(boolean left) throws Exception {
        Object footer = shared("BaseScreen", "baseFooter");
        int x = (Integer) call(footer, "getX"), width = (Integer) call(footer, "getWidth");
        int y = (Integer) call(footer, "getY") + (Integer) call(footer, "getHeight") / 2;
        // Taps a quarter or three quarters of the way along the footer, at its vertical middle.
        // With x 0 and width 240, those are x 60 and x 180.
        tap(x + (left ? width / 4 : width * 3 / 4), y);
    }

    /** Taps a row of the shared menu that the left soft key opens, counting from 0 at its top. */
    void tapMenu(int row) throws Exception {
        tapMenu(shared("BaseScreen", "baseMenu"), row);
    }

    /** Taps a row of a menu list (the shared menu, or a screen's own list such as the settings), as far as it is scrolled. */
    void tapMenu(Object menu, int row) throws Exception {
        int itemHeight = (Integer) get(menu, "itemHeight");
        // Taps the centre of the row, shifted up by the scroll. With itemHeight 30 and row 2, that
        // is 75 px below the top inset, minus getAhead.
        tap((Integer) get(menu, "x") + (Integer) get(menu, "width") / 2, (Integer) get(menu, "y") + (Integer) get(menu, "topInset")
                + itemHeight * row + itemHeight / 2 - (Integer) call(menu, "getAhead"));
    }

    /** Taps the n-th item of that class laid out in a text field (e.g. a form's radios, text fields or buttons). */
    void tapItem(Object field, String className, int nth) throws Exception {
        int ahead = (Integer) call(field, "getAhead");
        for (Object line : (Vector<?>) get(field, "lines"))
            for (Object item : (Vector<?>) line)
                if (item.getClass().getSimpleName().equals(className) && nth-- == 0) {
                    tap((Integer) get(item, "x") + (Integer) get(item, "width") / 2,
                            (Integer) get(item, "y") - ahead + (Integer) get(item, "height") / 2);
                    return;
                }
        throw new AssertionError("no " + className);
    }

    /** Taps the n-th text field of a form (a text field of the screen) and types the text in the text box that opens, ending with its OK command. */
    void type(String panel, int field, String text) throws Exception {
        Object form = screen();
        tapItem(get(form, panel), "PasswordField", field);
        await("the text box", 5000, () -> display().getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display().getCurrent();
        box.setString(text);
        // Fires the form's OK command directly on the text box rather than tapping it.
        display().commandAction((Command) get(form, "okCommand"), box);
        // Done when the same form object is the current screen again.
        await("the form", 5000, () -> screen() == form);
    }

    /** Opens the shared menu with the left soft key and taps its entry of that text id (e.g. 4361 Settings). */
    void choose(int id) throws Exception {
        tapSoftKey(true);
        Object menu = shared("BaseScreen", "baseMenu");
        await("the menu", 5000, () -> (Boolean) call(menu, "isListShown"));
        tapMenu(menu, ((Vector<?>) get(menu, "itemIds")).indexOf(id));
    }

    /** Tags Paper Boats and waits for its track page. */
    void tagged() throws Exception {
        tagNow("paper-boats.amr");
        awaitScreen("PlayerScreen", 30000);
        // track() waits until the page holds its track.
        track();
    }

    /** Taps a row of the settings' list (opening the settings first): 0 preferences, 1 portal, 2 terms of use, 3 update settings, 4 reset. */
    void settings(int row) throws Exception {
        // Opens the settings only when they are not already shown.
        if (!"GameScreen".equals(screenName()))
            choose(4361);
        awaitScreen("GameScreen", 5000);
        tapMenu(get(screen(), "settingsMenu"), row);
    }

    /** How many tags My Tags holds. */
    int tags() throws Exception {
        return (Integer) call(invoke("AppConfig", "getTagLibrary"), "size");
    }

    /** Waits for a chart that was opened to show its list. */
    void awaitChart() throws Exception {
        await("the chart", 30000, () -> !dialogShown() && (Boolean) get(screen(), "listVisible"));
    }

    /** Taps a row of the shared dialog's list, counting from 0 at its top. */
    void tapDialog(int row) throws Exception {
        tapList(shared("BaseScreen", "baseDialog"), row);
    }

    /** Taps a row of a list such as the shared dialog's (a screen's own too, e.g. the settings' preferences). */
    void tapList(Object dialog, int row) throws Exception {
        int itemHeight = (Integer) get(dialog, "itemHeight"), spacing = (Integer) get(dialog, "spacing");
        // Rows start below the dialog's content plus half a spacing, one row every itemHeight +
        // spacing.
        tap((Integer) get(dialog, "x") + (Integer) get(dialog, "width") / 2, (Integer) get(dialog, "y") + (Integer) get(dialog, "padTop")
                + (Integer) get(dialog, "contentHeight") + spacing / 2 + (itemHeight + spacing) * row + itemHeight / 2);
    }

    /** Taps a button of the track page's strip: 0 more, 1 buy, 2 recommendations, 3 share. */
    void tapStrip(int button) throws Exception {
        Object strip = get(screen(), "menuView");
        // The strip is four equal slots. Each tap lands at the centre of the slot minus its gap,
        // offset by currentX.
        int slot = (Integer) get(strip, "width") / 4, gap = (Integer) get(strip, "gap");
        tap((Integer) get(strip, "currentX") + button * slot + (slot - gap) / 2,
                (Integer) get(strip, "y") + (Integer) get(strip, "height") / 2);
    }

    /** Taps a button of the strip, then a row of the list that it opens. */
    void pick(int button, int row) throws Exception {
        tapStrip(button);
        await("the list", 5000, this::dialogShown);
        tapDialog(row);
        await("the list to close", 5000, () -> !dialogShown());
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void tap(int x, int y) {
        DisplayAccess display = display();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
    }

    /** Drags a finger sideways over the middle of a widget, by half its width, leftward or rightward. */
    void swipe(Object widget, boolean leftward) throws Exception {
        DisplayAccess display = display();
        int width = (Integer) get(widget, "width"), y = (Integer) get(widget, "y") + (Integer) get(widget, "height") / 2;
        int from = (Integer) get(widget, "x") + (leftward ? width * 3 / 4 : width / 4), to = from + (leftward ? -width / 2 : width / 2);
        display.pointerPressed(from, y);
        // One drag event midway, so the widget sees movement between press and release.
        display.pointerDragged((from + to) / 2, y);
        display.pointerReleased(to, y);
    }

    /** The colours shown in a rectangle of the screen, as the headless display last painted them. */
    Set<Integer> colours(int x, int y, int width, int height) throws Exception {
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage()).getImage();
        Set<Integer> colours = new HashSet<Integer>();
        // i runs row by row: column i % width, row i / width.
        for (int i = 0; i < width * height; i++)
            colours.add(shown.getRGB(x + i % width, y + i / width));
        return colours;
    }

    /** True once the MIDlet has given its place back to the launcher. */
    boolean destroyed() {
        // The MIDlet is destroyed once the launcher's current MIDlet is no longer this one.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The screen the canvas shows, or null. */
    Object screen() {
        try {
            Object canvas = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
            // Null while something other than the canvas is shown, such as a TextBox.
            return canvas == null || !canvas.getClass().getName().equals("shazam.DisplayCanvas") ? null
                    : call(canvas, "getCurrentScreen");
        } catch (Throwable e) {
            // Wrapped so screen() throws no checked exception, which lets awaitScreen use it.
            throw new AssertionError(e);
        }
    }

    String screenName() {
        Object screen = screen();
        return screen == null ? null : screen.getClass().getSimpleName();
    }

    /** A static field of a class of the MIDlet (e.g. "BaseScreen", "basePendingAction"). */
    Object shared(String className, String field) throws Exception {
        return get(type(className), field);
    }

    /** Calls a static no-argument method of a class of the MIDlet. */
    Object invoke(String className, String method) throws Exception {
        return invoke(type(className).getMethod(method), null);
    }

    /** A class of the MIDlet, by its simple name. */
    Class<?> type(String className) throws Exception {
        // Loads through the MIDlet's loader, so the class and its statics are those the running
        // MIDlet uses.
        return Class.forName("unnamed." + className, true, midlet.getClass().getClassLoader());
    }

    /** A text of the MIDlet's resources, as its screens get it. */
    String text(int id) throws Exception {
        Object resources = shared("BaseScreen", "baseResources");
        // The id is passed as a short, the type getResourceText takes.
        return (String) invoke(resources.getClass().getMethod("getResourceText", short.class), resources, (short) id);
    }

    /** The soft key labels of the shared footer, "left|right". */
    String softKeys() throws Exception {
        Object footer = shared("BaseScreen", "baseFooter");
        return call(footer, "getLeftText") + "|" + call(footer, "getRightText");
    }

    /** The message of the shared dialog. */
    String message() throws Exception {
        // The dialog keeps its message in the field named footer.
        return (String) get(shared("BaseScreen", "baseDialog"), "footer");
    }

    /** The title of the track page's track, once it is there. */
    String track() throws Exception {
        await("the track", 5000, () -> get(screen(), "currentTrack") != null);
        return (String) call(get(screen(), "currentTrack"), "getDisplayName");
    }

    boolean dialogShown() throws Exception {
        return (Boolean) call(shared("BaseScreen", "baseDialog"), "isShown");
    }

    /** Waits up to the given time for the screen of that simple class name; fails naming the one shown. */
    void awaitScreen(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms until the deadline, then fails naming the screen shown.
        while (!name.equals(screenName())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("expected " + name + " but showing " + screenName());
            Thread.sleep(50);
        }
    }

    /** Starts the stand-in service on its port, skipping the test when another server holds it; returns the port. */
    static int serve() throws Exception {
        int port = StandInServer.defaultPort();
        // A port already held skips the test instead of failing it.
        assumeTrue("another server holds port " + port, portFree(port));
        StandInServer.start(port);
        // Each test starts with an empty list of opened URLs.
        opened.clear();
        return port;
    }

    /** Ends a test: closes the app, if one was started, and stops the stand-in service. */
    static void finish(Emulated app) throws Exception {
        // Cleared first so a failing close still leaves no properties for the next test.
        System.clearProperty("microphone.sample");
        System.clearProperty("standin.credits");
        if (app != null)
            app.close();
        StandInServer.stop();
    }

    /** True when no other server holds the port (the stand-in service's). */
    static boolean portFree(int port) {
        // The probe socket is closed before the service binds the same port.
        try (ServerSocket probe = new ServerSocket(port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    interface Condition { boolean holds() throws Exception; }

    static void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Reads a field of an object (or a static one of a class), looking through its superclasses. */
    static Object get(Object target, String name) throws Exception {
        // Walks up from the class; NoSuchFieldException escapes only after the top superclass
        // lacks the field.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // A static field is read with a null target.
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    static Object call(Object target, String name) throws Exception {
        // getMethod finds only public methods, inherited ones included.
        return invoke(target.getClass().getMethod(name), target);
    }

    /**
     * Calls through a method handle: Method.invoke would, after some calls, generate an accessor
     * class that the MIDlet class loader cannot link.
     */
    static Object invoke(Method m, Object target, Object... args) throws Exception {
        m.setAccessible(true);
        MethodHandle h = MethodHandles.lookup().unreflect(m);
        try {
            // A null target calls a static method; otherwise the receiver is bound first.
            return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
        } catch (Exception | Error e) {
            // Exceptions and errors pass through unchanged; any other Throwable becomes an
            // AssertionError.
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }
}
