/*
 * Drives the chart, recommendations and My Tags lists and the track pages they open, in the
 * Emulated harness. The setup only starts the server; each test registers itself, so that one can
 * set the server's account first. Lists are read through their libraries by reflection and tapped
 * by row position, pages are turned with swipes and checked through counterText, and links handed
 * to the browser are read from Emulated.opened. Tags are made by tagging one sample, and deleted
 * through the track page's menu.
 */
package shazam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/**
 * Track pages and the lists that lead to them (the chart, a track's recommendations, My Tags), in
 * the emulator, headless, against the stand-in service: paging with swipes, links, deleting tags.
 */
public class TrackPagesTest {
    /**
     * Kept from Emulated.serve to build the expected tour, store and video links.
     */
    private int port;
    private Emulated app;

    @Before
    public void serve() throws Exception {
        port = Emulated.serve();
    }

    @After
    public void stop() throws Exception {
        Emulated.finish(app);
    }

    /** Opens the home menu's "Charts" (with no tags, its second row). */
    private void openChart() throws Exception {
        app.tapSoftKey(true);
        app.tapMenu(1);
        app.awaitScreen("TagBrowseScreen", 5000);
    }

    /** Opens the chart and waits for it to show. */
    private Object chart() throws Exception {
        openChart();
        // The chart library is taken before the chart shows and kept, so the same object can be
        // checked after the server stops.
        Object chart = app.invoke("AppConfig", "getChartLibrary");
        app.awaitChart();
        return chart;
    }

    private static List<String> titles(Object library) throws Exception {
        int size = (Integer) Emulated.call(library, "size");
        // loadWindow from 0 over size entries loads the whole library before getEntry reads each
        // index.
        Emulated.invoke(library.getClass().getMethod("loadWindow", int.class, int.class), library, 0, size);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < size; i++)
            titles.add((String) Emulated.call(Emulated.invoke(library.getClass().getMethod("getEntry", int.class), library, i), "getDisplayName"));
        return titles;
    }

    /** Taps a row of the list shown (from the top, unscrolled), and waits for its track page. */
    private void openRow(int row) throws Exception {
        Object list = Emulated.get(app.screen(), "listView");
        // Taps 40 pixels in from the list's left edge and 4 pixels below the top of the row, at y
        // + row × rowStride + 4; with rowStride 30, row 2 is tapped at y + 64.
        app.tap((Integer) Emulated.get(list, "x") + 40, (Integer) Emulated.get(list, "y") + row * (Integer) Emulated.get(list, "rowStride") + 4);
        app.awaitScreen("PlayerScreen", 5000);
    }

    /** Waits for the track page's header to read so, e.g. "Charts 2/7". */
    private void awaitCounter(String text) throws Exception {
        // counterText is compared through toString.
        Emulated.await(text, 5000, () -> text.equals(Emulated.get(app.screen(), "counterText").toString()));
    }

    /** Deletes the track shown, through the menu's first row and the left soft key (yes), once the last question has gone. */
    private void delete() throws Exception {
        // Waiting for any earlier question to close makes the left soft key open the menu instead
        // of answering that question.
        Emulated.await("no question", 5000, () -> !app.dialogShown());
        app.tapSoftKey(true);
        app.tapMenu(0);
        Emulated.await("the question", 5000, app::dialogShown);
        app.tapSoftKey(true);
    }

    private void tag() throws Exception {
        app.tagNow("paper-boats.amr");
        app.awaitScreen("PlayerScreen", 30000);
    }

    @Test
    public void theChartComesInTheServiceOrderAndIsKeptUntilItExpires() throws Exception {
        app = Emulated.registered();
        Object chart = chart();
        assertEquals(Arrays.asList("Satellite Heart", "Paper Boats", "Lantern Song", "Rain on Glass", "Northern Signal",
                "Perigee", "Count the Blocks"), titles(chart));
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        // With the server stopped, reopening the chart must still show all seven stored entries.
        StandInServer.stop();
        chart();
        assertEquals(7, Emulated.call(chart, "size"));
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        // setChartExpiry is static, hence the null target; setting it one millisecond in the past
        // makes the next opening fetch the chart again, which fails with a dialog since the server
        // is still stopped.
        Emulated.invoke(app.type("AppConfig2").getMethod("setChartExpiry", long.class), null, System.currentTimeMillis() - 1);
        openChart();
        Emulated.await("the chart to be fetched again", 5000, app::dialogShown);
    }

    @Test
    public void swipesPageThroughAListAndStopAtItsEnds() throws Exception {
        app = Emulated.registered();
        chart();
        openRow(0);
        Object page = Emulated.get(app.screen(), "trackView");
        // Trace from 1/7: back stays at 1/7, forward reaches 2/7; back, back stops at 1/7, forward
        // gives 2/7; six forwards would reach 8, but paging stops at 7/7.
        app.swipe(page, false);
        app.swipe(page, true);
        awaitCounter("Charts 2/7");
        app.swipe(page, false);
        app.swipe(page, false);
        app.swipe(page, true);
        awaitCounter("Charts 2/7");
        for (int i = 0; i < 6; i++)
            app.swipe(page, true);
        awaitCounter("Charts 7/7");
        Emulated.await("the last track", 5000, () -> "Count the Blocks".equals(app.track()));
        // It is the only track of its artist and genre: its recommendations are empty.
        app.tapStrip(2);
        app.awaitScreen("TagBrowseScreen", 5000);
        Emulated.await("the message", 30000, () -> app.text(5643).equals(app.message()));
    }

    @Test
    public void aTracksRecommendationsLeadToTheirTracksAndBack() throws Exception {
        app = Emulated.registered();
        chart();
        openRow(0);
        app.tapStrip(2);
        app.awaitScreen("TagBrowseScreen", 5000);
        Emulated.await("the recommendations", 30000, () -> !app.dialogShown() && (Boolean) Emulated.get(app.screen(), "listVisible"));
        assertEquals(Arrays.asList("Rain on Glass", "Café at Dawn"), titles(app.invoke("AppConfig", "getRecommendationsLibrary")));
        openRow(0);
        assertEquals("Rain on Glass", app.track());
        app.tapSoftKey(false);
        app.awaitScreen("TagBrowseScreen", 5000);
        app.tapSoftKey(false);
        app.awaitScreen("PlayerScreen", 5000);
        assertEquals("Satellite Heart", app.track());
    }

    @Test
    public void backFromATagItsRowIsShownAndDeletingTheLastTagClosesItsPage() throws Exception {
        app = Emulated.registered();
        // Three tags of the same sample make three entries in My Tags, each time going back home.
        for (int i = 0; i < 3; i++) {
            tag();
            app.tapSoftKey(false);
            app.awaitScreen("HomeScreen", 5000);
        }
        app.tapSoftKey(true);
        app.tapMenu(1);
        app.awaitScreen("TagBrowseScreen", 5000);
        // Row 2 opens the last tag, 3/3; back must return to the list scrolled, getAhead above
        // zero, so that its row is shown.
        openRow(2);
        awaitCounter("My Tags 3/3");
        app.tapSoftKey(false);
        app.awaitScreen("TagBrowseScreen", 5000);
        assertTrue((Integer) Emulated.call(Emulated.get(app.screen(), "listView"), "getAhead") > 0);
        openRow(0);
        Object tags = app.invoke("AppConfig", "getTagLibrary");
        // While tags remain, each deletion keeps the track page; expected is a final copy of left
        // so that the lambda can use it.
        for (int left = 2; left > 0; left--) {
            delete();
            int expected = left;
            Emulated.await("a tag to go", 5000, () -> expected == (Integer) Emulated.call(tags, "size"));
            assertEquals("PlayerScreen", app.screenName());
        }
        // Deleting the last tag closes the page and returns to HomeScreen with the library empty.
        delete();
        app.awaitScreen("HomeScreen", 5000);
        assertEquals(0, Emulated.call(tags, "size"));
    }

    @Test
    public void theMoreAndBuyListsOpenTheirLinksInTheBrowser() throws Exception {
        app = Emulated.registered();
        tag();
        // pick(list, row): row 0 of list 0 opens the tour page, rows 1 and 2 of list 1 the store
        // and the video, and each link carries the id 1.
        app.pick(0, 0);
        Emulated.await("the tour page", 5000, () -> Emulated.opened.size() == 1);
        app.pick(1, 1);
        Emulated.await("the store", 5000, () -> Emulated.opened.size() == 2);
        app.pick(1, 2);
        Emulated.await("the video", 5000, () -> Emulated.opened.size() == 3);
        String base = "http://localhost:" + port + "/";
        assertEquals(Arrays.asList(base + "tour?artist=1", base + "store?track=1", base + "youtube?track=1"), Emulated.opened);
    }

    @Test
    public void withoutTheEntitlementABuyLinkLeadsToTheUpgradeScreenAndAYoutubeOneStillOpens() throws Exception {
        // The account is set before registering, so the app runs without the entitlement: the
        // video link still opens, while the buy link leads to MainScreen and opens nothing more.
        StandInServer.setAccount("bare trial");
        app = Emulated.registered();
        tag();
        app.pick(1, 2);
        Emulated.await("the browser", 5000, () -> Emulated.opened.size() == 1);
        app.pick(1, 1);
        app.awaitScreen("MainScreen", 5000);
        assertEquals(1, Emulated.opened.size());
    }
}
