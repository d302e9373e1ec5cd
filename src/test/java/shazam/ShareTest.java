/*
 * Exercises sharing in the Emulated harness: a tag sent by SMS to a contact's number, the e-mail
 * link, and posting a status with a login that must survive a restart. The setup points the system
 * properties pim.contacts and sms.outbox at a contacts file and a new temp file before
 * Emulated.registered, and the teardown clears them and deletes that file. Sent SMS are read back
 * from the temp file, posted statuses from StandInServer.getStatuses, and mail or browser links
 * from Emulated.opened. The share screen's rows are read and tapped through the fields of its
 * contactList.
 */
package shazam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/**
 * Sharing, in the emulator, headless, against the stand-in service: a tag by SMS to a number of the
 * address book stand-in (stubs/contacts.txt), whose messages the SMS stand-in writes to a file; the
 * e-mail option; Twitter with the login that the phone keeps.
 */
public class ShareTest {
    private Emulated app;
    /**
     * Receives each SMS sent, one line per message, as the number, a tab, then the text.
     */
    private File outbox;

    @Before
    public void registered() throws Exception {
        Emulated.serve();
        outbox = File.createTempFile("sms", ".txt");
        System.setProperty("pim.contacts", "stubs/contacts.txt");
        System.setProperty("sms.outbox", outbox.getPath());
        app = Emulated.registered();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("pim.contacts");
        System.clearProperty("sms.outbox");
        outbox.delete();
        Emulated.finish(app);
    }

    /** Opens the share list of the track page, or of the home menu's "Tell a friend", and taps its n-th option. */
    private void share(boolean track, int option) throws Exception {
        // On a track page the share list is strip item 3; from home it is row 4 of the menu that
        // the left soft key opens.
        if (track) {
            app.tapStrip(3);
        } else {
            app.tapSoftKey(true);
            app.tapMenu(4);
        }
        Emulated.await("the share list", 5000, app::dialogShown);
        app.tapDialog(option);
    }

    private void awaitMessage(int text) throws Exception {
        // Waits for a dialog showing the given text id, not just any dialog.
        Emulated.await("text " + text, 10000, () -> app.dialogShown() && app.text(text).equals(app.message()));
    }

    /** Waits for the tweet prompt with the track's status text. */
    private void awaitTweet() throws Exception {
        Emulated.await("the tweet", 5000, () -> "Listening to Paper Boats by The Lanterns".equals(app.message()));
    }

    /** The rows of the share screen's list, once it shows the contacts (12) or a contact's numbers (13). */
    private List<String> rows(int state) throws Exception {
        Object screen = app.screen();
        // state is a short field: the unboxed value is widened to int for the comparison with the
        // argument, and no dialog may be open when the rows are read.
        Emulated.await("state " + state, 10000, () -> (Short) Emulated.get(screen, "state") == state && !app.dialogShown());
        Object list = Emulated.get(screen, "contactList");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < (Integer) Emulated.get(list, "count"); i++)
            rows.add((String) Emulated.invoke(list.getClass().getMethod("getLabel", int.class), list, i));
        return rows;
    }

    private void tapRow(int row) throws Exception {
        Object list = Emulated.get(app.screen(), "contactList");
        // Taps the middle of a row of the unscrolled list: y + padTop + row × rowPitch + rowHeight
        // / 2; with y 40, padTop 2, rowPitch 30 and rowHeight 28, row 2 is tapped at 40 + 2 + 60 +
        // 14 = 116.
        app.tap((Integer) Emulated.get(list, "x") + (Integer) Emulated.get(list, "width") / 2, (Integer) Emulated.get(list, "y")
                + (Integer) Emulated.get(list, "padTop") + row * (Integer) Emulated.get(list, "rowPitch") + (Integer) Emulated.get(list, "rowHeight") / 2);
    }

    /** Fills in the login form and logs in. */
    private void logIn(String user, String password) throws Exception {
        app.type("htmlView", 0, user);
        app.type("htmlView", 1, password);
        app.tapSoftKey(true);
    }

    @Test
    public void aTagGoesBySmsToTheChosenNumberOfAContact() throws Exception {
        app.tagged();
        share(true, 1);
        app.awaitScreen("ShareScreen", 5000);
        assertEquals(Arrays.asList("Ben Ortega", "Lena Park", "Nora Quist"), rows(12));
        tapRow(2);
        List<String> numbers = rows(13);
        // A TreeSet sorts the numbers and drops repeats, so the check holds whatever order or
        // duplicates the list shows.
        assertEquals(Arrays.asList("+15550101", "+15550102"), new ArrayList<String>(new TreeSet<String>(numbers)));
        // The number is tapped by its index in the rows read, not by a fixed row.
        tapRow(numbers.indexOf("+15550101"));
        // After sending, the screen goes back to the contacts, still three.
        assertEquals(3, rows(12).size());
        assertEquals(Collections.singletonList("+15550101\tI just found Paper Boats by The Lanterns"),
                Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutContactsTheScreenSaysSoAndGoesBack() throws Exception {
        // With no contacts file, the share screen must report it and go back home; the empty
        // outbox shows that nothing was sent.
        System.clearProperty("pim.contacts");
        share(false, 0);
        app.awaitScreen("ShareScreen", 5000);
        awaitMessage(5665);
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        assertEquals(0, outbox.length());
    }

    @Test
    public void theEmailOptionHandsAMailtoLinkToThePhone() throws Exception {
        share(false, 1);
        Emulated.await("the mail app", 5000, () -> Emulated.opened.size() == 1);
        assertTrue(Emulated.opened.get(0), Emulated.opened.get(0).startsWith("mailto:?subject="));
        // The body must be the share message from AppConfig2, so the test compares against the
        // app's own value.
        assertTrue(Emulated.opened.get(0).contains("&body=" + app.invoke("AppConfig2", "getShareMessage")));
    }

    @Test
    public void aTweetAsksForTheLoginOnceWhichAfterARestartStillPosts() throws Exception {
        app.tagged();
        share(true, 0);
        awaitTweet();
        // The first confirm asks for a login; after it succeeds and its message is closed, the
        // track page offers the tweet again, and that confirm posts the first status.
        app.tapSoftKey(true);
        app.awaitScreen("LoginScreen", 5000);
        logIn("alice", "wonderland");
        awaitMessage(5980);
        app.tapSoftKey(false);
        app.awaitScreen("PlayerScreen", 5000);
        awaitTweet();
        app.tapSoftKey(true);
        Emulated.await("the status", 10000, () -> StandInServer.getStatuses().size() == 1);

        // After the restart no login is asked for: the stored login posts the second status, which
        // the server prefixes with the user name.
        app.restart();
        app.tagged();
        share(true, 0);
        awaitTweet();
        app.tapSoftKey(true);
        Emulated.await("the status", 10000, () -> StandInServer.getStatuses().size() == 2);
        assertEquals("alice: Listening to Paper Boats by The Lanterns", StandInServer.getStatuses().get(1));
    }

    @Test
    public void settingsTwitterLeadsToSignUpAndToALoginThatRefusesAWrongPasswordAndKeepsNothing() throws Exception {
        // Row 3 of the home menu opens the settings screen, GameScreen, whose row 5 leads to the
        // sign-up screen.
        app.tapSoftKey(true);
        app.tapMenu(3);
        app.awaitScreen("GameScreen", 5000);
        app.tapMenu(Emulated.get(app.screen(), "settingsMenu"), 5);
        app.awaitScreen("TwitterSignupScreen", 5000);
        Object form = Emulated.get(app.screen(), "signupForm");
        // Button 1 opens the sign-up page in the browser; button 0 opens the login form.
        app.tapItem(form, "Button", 1);
        Emulated.await("the sign-up page", 5000, () -> Emulated.opened.size() == 1);
        assertEquals("http://twitter.com/signup", Emulated.opened.get(0));
        app.tapItem(form, "Button", 0);
        app.awaitScreen("LoginScreen", 5000);
        logIn("alice", "wrong");
        awaitMessage(5982);
        // After the refused login the stored user name is still empty.
        assertEquals("", app.invoke("SettingsStore", "getUserName"));
    }
}
