package shazam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Search and what it leads to (artists, albums, tracks, lyrics), in the emulator, headless, against
 * the stand-in service, through taps on the form, its text box and the result lists.
 */
public class SearchTest {
    private Emulated app;

    @Before
    public void serve() throws Exception {
        Emulated.serve();
        app = Emulated.registered();
    }

    @After
    public void stop() throws Exception {
        Emulated.finish(app);
    }

    /** Opens the search form from the home menu (with no tags, its third row) and searches with the n-th type (0 track, 1 artist, 2 album). */
    private void search(String text, int type) throws Exception {
        app.tapSoftKey(true);
        app.tapMenu(2);
        app.awaitScreen("SearchScreen", 5000);
        app.type("htmlPanel", 0, text);
        app.tapItem(Emulated.get(app.screen(), "htmlPanel"), "ToggleItem", type);
        // The left soft key submits the form.
        app.tapSoftKey(true);
    }

    private void awaitResults() throws Exception {
        // The results screen can show while a dialog is still up, so both are waited for.
        Emulated.await("the results", 30000, () -> "SearchResultsScreen".equals(app.screenName()) && !app.dialogShown());
    }

    /** The top of a row of a list box on the screen. */
    private static int rowTop(Object list, int row) throws Exception {
        int[] heights = (int[]) Emulated.get(list, "cellHeights");
        // With y 40, padTop 4, getAhead 0, heights {20, 30} and gap 2, row 2 starts at 44 + 20 + 2
        // + 30 + 2 = 98.
        int top = (Integer) Emulated.get(list, "y") + (Integer) Emulated.get(list, "padTop") - (Integer) Emulated.call(list, "getAhead");
        for (int i = 0; i < row; i++)
            top += heights[i] + (Integer) Emulated.get(list, "gap");
        return top;
    }

    /** Taps a row of the list box of the screen shown (in the part of it that shows), and waits for the next screen. */
    private void openRow(String list, int row, String next) throws Exception {
        Object screen = app.screen(), box = Emulated.get(screen, list);
        int middle = rowTop(box, row) + ((int[]) Emulated.get(box, "cellHeights"))[row] / 2;
        // The middle is clamped to bottomY - 1, so a row cut off by the box's bottom is tapped in
        // its shown part: middle 250 with bottomY 240 taps 239.
        app.tap((Integer) Emulated.get(box, "x") + (Integer) Emulated.get(box, "width") / 2,
                Math.min(middle, (Integer) Emulated.get(box, "bottomY") - 1));
        // Comparing the screen object and not only its name lets a results screen lead to another
        // results screen.
        Emulated.await(next, 30000, () -> app.screen() != screen && next.equals(app.screenName()) && !app.dialogShown());
    }

    private void back(String to) throws Exception {
        Object screen = app.screen();
        app.tapSoftKey(false);
        // Same reason as in openRow: two steps back in a row both land on a SearchResultsScreen.
        Emulated.await(to, 5000, () -> app.screen() != screen && to.equals(app.screenName()));
    }

    @Test
    public void anArtistLeadsToItsAlbumWithItsDetailsAndItsTracks() throws Exception {
        search("a", 1);
        awaitResults();
        Object[] artists = (Object[]) Emulated.get(app.screen(), "searchResults");
        String[] names = new String[artists.length];
        for (int i = 0; i < names.length; i++)
            names[i] = (String) Emulated.call(artists[i], "getName");
        assertArrayEquals(new String[] {"The Lanterns", "Mira Solace", "Juniper Hall", "Delta Nine"}, names);
        // A row is as tall as its name, which is drawn over the row in a colour of its own.
        Object list = Emulated.get(app.screen(), "resultsList");
        Font font = (Font) Emulated.call(Emulated.get(Emulated.get(Emulated.get(list, "model"), "cell"), "style"), "getFont");
        int height = ((int[]) Emulated.get(list, "cellHeights"))[0], width = (Integer) Emulated.get(list, "width");
        assertTrue(height >= font.getHeight());
        // More than one colour in the middle half of the row, one pixel in from its top and
        // bottom, means the name was drawn over it.
        Emulated.await("a name on the screen", 5000, () -> app.colours(width / 4, rowTop(list, 0) + 1, width / 2, height - 2).size() > 1);

        // Row 1 is Mira Solace; its albums come in a second results screen.
        openRow("resultsList", 1, "SearchResultsScreen");
        openRow("resultsList", 0, "LyricsScreen");
        Object album = app.screen();
        // The album details load after the screen shows, so the title is read only once isLoaded
        // holds.
        Emulated.await("the album", 30000, () -> (Boolean) Emulated.call(Emulated.get(album, "lyricsInfo"), "isLoaded"));
        assertEquals("Glass Weather", Emulated.call(Emulated.get(album, "lyricsInfo"), "getTitle"));
        // Its head shows the details that came (genre, label, year) instead of the hint that none have.
        assertNull(Emulated.get(Emulated.get(Emulated.get(Emulated.get(album, "adapter"), "albumView"), "detailView"), "hintLines"));
        // Rows: the album's head, the "Tracks" label, then its tracks.
        openRow("list", 2, "PlayerScreen");
        assertEquals("Satellite Heart", app.track());

        // Four steps back undo the player, the album, the artist's albums and the results.
        back("LyricsScreen");
        back("SearchResultsScreen");
        back("SearchResultsScreen");
        back("SearchScreen");
        assertEquals("a", Emulated.get(app.screen(), "searchText"));
        // searchRadioIndex is a short, so the expected value is boxed as a Short; an Integer 1
        // would not be equal.
        assertEquals((short) 1, Emulated.get(app.screen(), "searchRadioIndex"));
    }

    @Test
    public void aTracksLyricsShowFromTheirFirstLine() throws Exception {
        search("heart", 0);
        awaitResults();
        openRow("resultsList", 0, "PlayerScreen");
        app.pick(1, 0);
        app.awaitScreen("LyricsTextScreen", 5000);
        Object field = Emulated.get(app.screen(), "textView");
        // lines stays null until the lyrics arrive.
        Emulated.await("the lyrics", 30000, () -> Emulated.get(field, "lines") != null && !app.dialogShown());
        // lines is a Vector of Vectors; the first element of the first one is the first line.
        Object first = ((Vector<?>) ((Vector<?>) Emulated.get(field, "lines")).elementAt(0)).elementAt(0);
        assertTrue(((String) Emulated.get(first, "text")).startsWith("Satellite heart, you keep"));
        // The first line, above the loading message, is on the screen too (its upper half: the message covered the rest).
        Emulated.await("the first line on the screen", 5000, () -> app.colours((Integer) Emulated.get(first, "x"), (Integer) Emulated.get(first, "y"),
                (Integer) Emulated.get(first, "width"), (Integer) Emulated.get(first, "height") / 2).size() > 1);
    }

    @Test
    public void whatIsNotFoundIsSaid() throws Exception {
        search("zzz", 2);
        Emulated.await("no results", 30000, () -> app.text(6146).equals(app.message()));
        // Closing the message leaves the search form in place.
        app.tapSoftKey(false);
        Emulated.await("the message to close", 5000, () -> !app.dialogShown());
        assertEquals("SearchScreen", app.screenName());

        // Cold Start offers lyrics whose text the service has not got.
        app.tapSoftKey(false);
        app.awaitScreen("HomeScreen", 5000);
        search("cold", 0);
        awaitResults();
        openRow("resultsList", 0, "PlayerScreen");
        app.tapStrip(1);
        Emulated.await("the list", 5000, app::dialogShown);
        app.tapDialog(0);
        app.awaitScreen("LyricsTextScreen", 5000);
        Emulated.await("not found", 30000, () -> app.text(6146).equals(app.message()));
    }
}
