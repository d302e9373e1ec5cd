/*
 * Drives the home screen's settings, help, about and exit in the Emulated harness, each test
 * starting registered against a server from Emulated.serve. Preference changes are read back
 * through SettingsStore, links handed to the browser through Emulated.opened, and the phone's
 * record stores through RecordStore.listRecordStores. The reset tests first tag a sample with
 * tagged() and return home, so that there is something to delete. One test restarts the app with a
 * microphone sample set, to see tagging on start-up happen without a vibration.
 */
package shazam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Settings, help and exit, from the home screen's menu, in the emulator, headless. */
public class SettingsTest {
    /**
     * Kept from Emulated.serve to build the expected portal and terms links.
     */
    private int port;
    private Emulated app;

    @Before
    public void registered() throws Exception {
        port = Emulated.serve();
        app = Emulated.registered();
    }

    @After
    public void stop() throws Exception {
        Emulated.finish(app);
    }

    /** Tags Paper Boats and goes back home from its page. */
    private void tagged() throws Exception {
        // app.tagged leaves the app on the track page, and the back soft key then returns it to
        // HomeScreen, where the untagged tests also start.
        app.tagged();
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
    }

    @Test
    public void bothPreferencesAreKeptAndTheNextStartTagsWithoutVibrating() throws Exception {
        app.settings(0);
        Emulated.await("the preferences", 5000, () -> (Boolean) Emulated.get(app.screen(), "overlayShown"));
        Object preferences = Emulated.get(app.screen(), "overlay");
        // Each tap flips one preference; the waits read SettingsStore, so row 0 must turn
        // tag-on-start-up on and row 1 must turn vibration off.
        app.tapList(preferences, 0);
        Emulated.await("tag on start-up", 5000, () -> (Boolean) app.invoke("SettingsStore", "isTagOnStartup"));
        app.tapList(preferences, 1);
        Emulated.await("vibrate off", 5000, () -> !(Boolean) app.invoke("SettingsStore", "isVibrationEnabled"));
        app.tapSoftKey(false);
        // Back from the preferences must show the settings list again, with six rows.
        Object list = Emulated.get(app.screen(), "settingsMenu");
        Emulated.await("the settings", 5000, () -> (Boolean) Emulated.call(list, "isListShown"));
        assertEquals(6, ((Vector<?>) Emulated.get(list, "items")).size());
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        // The sample chosen here is what the start-up tag hears after the restart; clearing the
        // vibrations first lets the empty list prove none happened during it.
        System.setProperty("microphone.sample", "stubs/microphone/paper-boats.amr");
        Emulated.Device.vibrations.clear();
        app.restart();
        app.awaitScreen("PlayerScreen", 30000);
        assertEquals("Paper Boats", app.track());
        assertEquals(Arrays.asList(), Emulated.Device.vibrations);
    }

    @Test
    public void resetDeletesTheTagsAndTheirImagesAndComesBackHome() throws Exception {
        tagged();
        List<String> stored = Arrays.asList("shazamlib2", "shazamlib2ca", "shazamicache2");
        // After one tag the first two stores exist and the third does not; it is listed anyway so
        // that the final check proves the reset leaves none of the three.
        assertEquals(stored.subList(0, 2), stores(stored));
        app.settings(4);
        Emulated.await("the question", 5000, app::dialogShown);
        app.tapSoftKey(true);
        app.awaitScreen("HomeScreen", 5000);
        // The right soft key has no label after the reset, which softKeys writes as "null".
        assertEquals(app.text(4608) + "|null", app.softKeys());
        assertEquals(0, app.tags());
        assertEquals(Arrays.asList(), stores(stored));
    }

    /** Which of these record stores the phone holds. */
    private List<String> stores(List<String> names) {
        // The copy keeps the order of names, so the result can be compared with a subList of the
        // same list; retainAll drops each name the phone does not list.
        List<String> held = new ArrayList<String>(names);
        held.retainAll(Arrays.asList(RecordStore.listRecordStores()));
        return held;
    }

    @Test
    public void theNoAnswerToResetKeepsTheTags() throws Exception {
        tagged();
        app.settings(4);
        Emulated.await("the question", 5000, app::dialogShown);
        app.tapSoftKey(false);
        Emulated.await("the question to close", 5000, () -> !app.dialogShown());
        // Answering no leaves the settings screen, GameScreen, in place with the one tag kept.
        assertEquals("GameScreen", app.screenName());
        assertEquals(1, app.tags());
    }

    @Test
    public void thePortalAndTheTermsOfUseOpenInTheBrowser() throws Exception {
        app.settings(1);
        Emulated.await("the portal", 5000, () -> Emulated.opened.size() == 1);
        app.settings(2);
        Emulated.await("the terms of use", 5000, () -> Emulated.opened.size() == 2);
        String base = "http://localhost:" + port + "/";
        // Both links are built from the server's own port; the terms link also carries the locale
        // and an app identifier as query parameters.
        assertEquals(Arrays.asList(base + "portal", base + "terms?locale=en&app=J2MEMusicApp__1.0.0"), Emulated.opened);
    }

    @Test
    public void helpFromAScreenShowsThatScreensTopicAndBackReturnsToIt() throws Exception {
        // Help is opened from TagBrowseScreen once the chart shows, so the topic text checked is
        // that screen's, and back must return to TagBrowseScreen rather than home.
        app.choose(4359);
        app.awaitScreen("TagBrowseScreen", 10000);
        app.awaitChart();
        app.choose(4365);
        app.awaitScreen("MenuScreen", 5000);
        assertEquals(app.text(5926), Emulated.get(Emulated.get(app.screen(), "textView"), "text"));
        app.tapSoftKey(false);
        app.awaitScreen("TagBrowseScreen", 5000);
    }

    @Test
    public void aboutShowsTheNameVersionAndRevision() throws Exception {
        app.choose(4365);
        app.awaitScreen("MenuScreen", 5000);
        Object topics = Emulated.get(app.screen(), "menu");
        // Pressing 10 pixels above the list's bottom and dragging 400 pixels up scrolls the topics
        // to their end, which the wait checks through hasBehind, so that topic 11 is on the screen
        // to be tapped.
        int x = (Integer) Emulated.get(topics, "x") + 20, bottom = (Integer) Emulated.get(topics, "bottom") - 10;
        app.display().pointerPressed(x, bottom);
        app.display().pointerDragged(x, bottom - 400);
        app.display().pointerReleased(x, bottom - 400);
        Emulated.await("the topics to scroll to their end", 5000, () -> !(Boolean) Emulated.call(topics, "hasBehind"));
        app.tapMenu(topics, 11);
        Emulated.await("the topic", 5000, () -> !(Boolean) Emulated.get(app.screen(), "menuShown"));
        String about = (String) Emulated.get(Emulated.get(app.screen(), "textView"), "text");
        // The about text is passed as the failure message, so a failing run shows what was found.
        assertTrue(about, about.contains(app.text(4096)) && about.contains("1.0.0 / 1"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        app.choose(4617);
        Emulated.await("the MIDlet to be destroyed", 5000, app::destroyed);
    }
}
