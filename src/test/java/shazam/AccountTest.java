/*
 * Drives the MIDlet in the headless emulator against StandInServer to check the trial's tag count,
 * the upgrade screen's offers, a subscription's end, and the notices that Update settings brings.
 * Each test gets its port from Emulated.serve, registers a phone through Emulated, and finish
 * closes the app and stops the server. Notices are set by writing to the server's config map,
 * reached by reflection.
 */
package shazam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/**
 * The upgrade screen with the account's offers, and the account's notices, in the emulator,
 * headless. The stand-in service takes no payments; only a test sets another account.
 */
public class AccountTest {
    /**
     * Reused to restart StandInServer and to build the notice and upgrade links the tests expect.
     */
    private int port;
    /**
     * Null until a test registers a phone; finish only closes an app that was set here.
     */
    private Emulated app;

    @Before
    public void serve() throws Exception {
        port = Emulated.serve();
    }

    @After
    public void stop() throws Exception {
        Emulated.finish(app);
    }

    @Test
    public void theTrialsFifthTagIsItsLastAndItStaysSpentOnTheServicesFileAfterAFailedPaymentAndANewRegistration() throws Exception {
        // The credits file is named through standin.credits before StandInServer.start runs again,
        // so that start sees the property; finish clears it afterwards.
        File credits = File.createTempFile("credits", ".properties");
        credits.deleteOnExit();
        System.setProperty("standin.credits", credits.getPath());
        StandInServer.start(port);
        app = Emulated.registered();
        // Five tags, each made while isEnabled is true; each track page is left with the right
        // soft key back to HomeScreen.
        for (int tag = 1; tag <= 5; tag++) {
            assertTrue((Boolean) app.invoke("AppConfig2", "isEnabled"));
            app.tagged();
            assertEquals("Paper Boats", app.track());
            app.tapSoftKey(false);
            app.awaitScreen("HomeScreen", 5000);
        }
        assertFalse("the fifth tag is the grace one", (Boolean) app.invoke("AppConfig2", "isEnabled"));
        app.tagNow("paper-boats.amr");
        Emulated.await("the offers", 30000, app::offered);
        String offers = (String) Emulated.get(Emulated.get(app.screen(), "_text"), "text");
        assertTrue(offers, offers.contains("A free trial of 5 tags, 0 left.") && offers.contains("Unlimited tagging for a month"));
        assertEquals(app.text(5152) + "|" + app.text(4619), app.softKeys());
        // The left soft key takes the offer, which ends in the failed payment dialog.
        app.tapSoftKey(true);
        Emulated.await("the failed payment", 10000, () -> app.dialogShown() && "Payment failed: no payments are taken here.".equals(app.message()));
        // Restarting the server and the app, with the record stores kept, shows TermsScreen again;
        // accepting leads straight to the offers, since the spent trial is still on the server.
        StandInServer.start(port);
        app.restart();
        assertEquals("TermsScreen", app.screenName());
        app.tapSoftKey(true);
        Emulated.await("the offers", 30000, app::offered);
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        // A phone that still takes itself as allowed to tag is refused, and shown the upgrade screen.
        Emulated.invoke(app.type("AppConfig2").getMethod("setEnabled", boolean.class), null, true);
        app.tagNow("paper-boats.amr");
        app.awaitScreen("GameScreen2", 5000);
        app.awaitScreen("MainScreen", 30000);
        assertFalse((Boolean) app.invoke("AppConfig2", "isEnabled"));
    }

    @Test
    public void aSubscriptionEndsAfterItsQuestionIsAnsweredYes() throws Exception {
        // Registered without the chart's credit, so that the chart leads to the upgrade screen, which finds the subscription.
        StandInServer.setAccount("bare trial");
        app = Emulated.registered();
        // Set only after registration, so registration runs as the bare trial and the upgrade
        // screen later finds the subscription.
        StandInServer.setAccount("subscribed");
        app.choose(4359);
        Emulated.await("the offers", 10000, app::offered);
        assertEquals(app.text(5153) + "|" + app.text(4619), app.softKeys());
        app.tapSoftKey(true);
        Emulated.await("the question", 5000, () -> app.dialogShown() && app.text(5890).equals(app.message()));
        app.tapSoftKey(true);
        Emulated.await("the subscription to end", 10000, () -> app.dialogShown() && app.text(5892).equals(app.message()));
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
    }

    /** Opens Settings > Update settings, and waits for the dialog it ends with. */
    private void updateSettings() throws Exception {
        app.settings(3);
        // Any dialog whose message differs from text 5397 counts as the result, so a dialog still
        // showing that text is not taken as the end.
        Emulated.await("the settings to be updated", 10000, () -> app.dialogShown() && !app.text(5397).equals(app.message()));
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> config() throws Exception {
        // A static field of StandInServer; entries put here change what the next settings update
        // returns.
        return (Map<String, String>) Emulated.get(StandInServer.class, "config");
    }

    @Test
    public void aNoticeInTheSettingsShowsWithItsLinkWhichOpensInTheBrowser() throws Exception {
        app = Emulated.registered();
        updateSettings();
        // With no notice configured, the update ends with text 5398.
        assertEquals(app.text(5398), app.message());
        app.tapSoftKey(false);
        // Waiting for the close keeps the next updateSettings from reading this dialog's message.
        Emulated.await("the dialog to close", 5000, () -> !app.dialogShown());
        config().put("messageok", "New charts every Friday.");
        config().put("messageurl", "http://localhost:" + port + "/portal");
        updateSettings();
        assertEquals("New charts every Friday.", app.message());
        assertEquals(app.text(5169) + "|" + app.text(5170), app.softKeys());
        app.tapSoftKey(true);
        // opened is cleared in serve, so one entry means only this link was opened.
        Emulated.await("the browser", 5000, () -> Emulated.opened.size() == 1);
        assertEquals(Arrays.asList("http://localhost:" + port + "/portal"), Emulated.opened);
    }

    @Test
    public void aBlockingMessageOffersTheUpgradeWhichOpensAndEndsTheMidlet() throws Exception {
        app = Emulated.registered();
        config().put("messageko", "This phone is blocked.");
        config().put("upgrade", "http://localhost:" + port + "/store");
        updateSettings();
        assertEquals("This phone is blocked.", app.message());
        assertEquals(app.text(5168) + "|" + app.text(4619), app.softKeys());
        app.tapSoftKey(true);
        // Once the MIDlet is destroyed, close skips destroyApp and only empties the record stores.
        Emulated.await("the MIDlet to be destroyed", 5000, app::destroyed);
        assertEquals(Arrays.asList("http://localhost:" + port + "/store"), Emulated.opened);
    }
}
