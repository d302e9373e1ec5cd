/*
 * Tags samples with Emulated.tagNow and checks where each outcome leads: a match to PlayerScreen
 * with a stored tag and two vibrations, no match to HelpScreen, a recording too short to an error
 * on the listening screen, and a stopped server to a retry that succeeds. Each test registers
 * against a server from Emulated.serve; tag() clears the recorded vibrations and waits for the
 * listening screen, GameScreen2, before the outcome is awaited.
 */
package shazam;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/**
 * Tagging from the home screen's menu, in the emulator, headless: the microphone stand-in hears a
 * sample of stubs/microphone, the stand-in service recognises it (or not). The phone vibrates, as the
 * setting is on by default.
 */
public class TaggingTest {
    /**
     * Kept so that the retry test can start the server again where the app looks for it.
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

    private void tag(String sample) throws Exception {
        // Cleared before each tag so that the vibration check sees only this tag's.
        Emulated.Device.vibrations.clear();
        app.tagNow(sample);
        app.awaitScreen("GameScreen2", 5000);
    }

    @Test
    public void aCatalogueSampleShowsItsTrackAndKeepsItInMyTags() throws Exception {
        tag("paper-boats.amr");
        app.awaitScreen("PlayerScreen", 30000);
        assertEquals("Paper Boats", app.track());
        assertEquals(1, app.tags());
        // Exactly two vibrations, 100 then 500, in that order.
        assertEquals(Arrays.asList(100, 500), Emulated.Device.vibrations);
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        app.tapSoftKey(true);
        // With a tag stored, row 1 of the home menu leads to TagBrowseScreen.
        app.tapMenu(1);
        app.awaitScreen("TagBrowseScreen", 5000);
    }

    @Test
    public void aSampleThatMatchesNothingOpensTheNoMatchScreenWhoseLeftKeyTagsAgain() throws Exception {
        tag("no-match.amr");
        app.awaitScreen("HelpScreen", 30000);
        assertEquals(0, app.tags());
        app.tapSoftKey(true);
        app.awaitScreen("GameScreen2", 5000);
    }

    @Test
    public void aRecordingTooShortShowsItsMessage() throws Exception {
        tag("too-short.amr");
        Emulated.await("the error dialog", 30000, app::dialogShown);
        assertEquals("GameScreen2", app.screenName());
        // The message is two texts joined by one space.
        assertEquals(app.text(5409) + " " + app.text(5488), app.message());
    }

    @Test
    public void aServerErrorOffersRetryThatWorksOnceTheServerIsBack() throws Exception {
        // Stopping the server before tagging makes the query fail; restarting it on the same port
        // before the left soft key makes the retry succeed and store the tag.
        StandInServer.stop();
        tag("satellite-heart.amr");
        Emulated.await("the error dialog", 30000, app::dialogShown);
        StandInServer.start(port);
        app.tapSoftKey(true);
        app.awaitScreen("PlayerScreen", 30000);
        assertEquals(1, app.tags());
    }
}
