/*
 * Drives the app's first start in the Emulated harness: the TermsScreen with its shared header and
 * soft keys, leaving from it, and accepting it. Accepting registers with the server found at
 * StandInServer's default port. One test accepts with no server running to get the error dialog,
 * then starts the server and retries. Each test creates its own Emulated, which the @After method
 * ends with Emulated.finish.
 */
package shazam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/** Start and first run (terms, registration, home screen) in the emulator, headless. */
public class FirstRunTest {
    /**
     * Set before each test from StandInServer.defaultPort, so the tests that start the server do
     * so where the app looks for it.
     */
    private int port;
    private Emulated app;

    @Before
    public void portFree() throws Exception {
        port = StandInServer.defaultPort();
        // JUnit skips the test rather than failing it when the port is taken, because the retry
        // test needs no server answering until it calls StandInServer.start itself.
        assumeTrue("another server holds port " + port, Emulated.portFree(port));
    }

    @After
    public void stop() throws Exception {
        Emulated.finish(app);
    }

    @Test
    public void firstRunShowsTheTermsWithHeaderAndFooter() throws Exception {
        app = new Emulated();
        assertEquals("TermsScreen", app.screenName());
        assertNotNull(app.shared("BaseScreen", "baseHeader"));
        assertEquals(app.text(6670) + "|" + app.text(4617), app.softKeys());
    }

    @Test
    public void rightSoftKeyOnTheTermsExits() throws Exception {
        app = new Emulated();
        app.tapSoftKey(false);
        Emulated.await("the MIDlet to be destroyed", 5000, app::destroyed);
    }

    @Test
    public void acceptWithoutServerOffersRetryThatWorksOnceTheServerIsBack() throws Exception {
        app = new Emulated();
        app.tapSoftKey(true);
        Emulated.await("the error dialog", 10000, app::dialogShown);
        assertEquals("TermsScreen", app.screenName());
        assertEquals(app.text(5120) + "|" + app.text(5121), app.softKeys());
        // Starting the server only after the error dialog is shown makes the second left soft key
        // tap the retry, which must then reach HomeScreen with the dialog gone.
        StandInServer.start(port);
        app.tapSoftKey(true);
        app.awaitScreen("HomeScreen", 30000);
        assertFalse(app.dialogShown());
    }

    /**
     * The server must be up before Emulated.registered, which accepts the terms and registers.
     */
    @Test
    public void acceptReachesHomeAndTheNextStartGoesStraightThere() throws Exception {
        StandInServer.start(port);
        app = Emulated.registered();
        Object deviceId = app.invoke("AppConfig2", "getDeviceId");
        assertNotNull(deviceId);
        // The same device id after the restart, straight on HomeScreen, shows that the
        // registration was stored rather than repeated.
        app.restart();
        assertEquals("HomeScreen", app.screenName());
        assertEquals(deviceId, app.invoke("AppConfig2", "getDeviceId"));
    }
}
