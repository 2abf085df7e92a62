/*
 * Drives the running MIDlet through the Phone helpers: a test opens a main-menu row, fires a
 * screen's own commands by field name, and polls until the screen or its rows appear. The tests
 * run in name order and share one MIDlet, its watched store and the subscription store, so each
 * later test inherits what earlier ones left behind. job08 exits the MIDlet, so every screen test
 * sorts before it. job09 to job11 call SubscriptionManager, HttpClient and ImageLoader directly.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of shared/jobs.md, in its order, through the running MIDlet and the stub site's
 * catalogue (stubs/catalogue.tsv). Exit ends the MIDlet in job08, so the screens are tried before it;
 * jobs 9 to 11 need only the emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletJobsTest {

    /**
     * Expected rows in list order; "Home Workout Without Equipment" is in both lists, so each list
     * is checked on its own.
     */
    static final java.util.List<String> POPULAR = asList("Learn Guitar Chords in Ten Minutes",
            "Street Food Tour of Hanoi", "Relaxing Rain Sounds for Sleep", "Home Workout Without Equipment",
            "Beginner Chess Openings");
    static final java.util.List<String> TRENDING = asList("Nokia E72 Review Ten Years Later",
            "Symbian Apps You Can Still Use", "Home Workout Without Equipment", "How Rockets Reach Orbit",
            "City Timelapse at Night");

    @Test
    public void job01_startShowsTheSplashThenTheMainMenu() throws Exception {
        // Phone.midlet() starts the emulator on first use and records the first screen shown, so
        // this test must run first.
        S60TubeMidlet midlet = Phone.midlet();
        assertTrue(Phone.firstScreen instanceof SplashScreen);
        MainMenu menu = Phone.shown(MainMenu.class);
        assertEquals("S60Tube Plus", menu.getTitle());
        Phone.assertRows(asList("Search", "Popular", "Trending", "Watched", "About"), menu);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job02_searchListsMatchesKeepsAnEmptyQueryAndSaysWhenNothingMatches() throws Exception {
        // type() shows the text box; firing searchCmd with that box as the source then runs the
        // query.
        SearchScreen search = Phone.open(0, SearchScreen.class);
        Phone.fire(search, "searchCmd", type(search, "guitar"));
        Phone.assertRows(asList("Learn Guitar Chords in Ten Minutes", "Fingerstyle Guitar Lesson"), search);
        assertNotNull(search.getImage(1));

        // An empty query keeps the text box on screen and leaves the two earlier rows in the list.
        TextBox box = type(search, "");
        Phone.fire(search, "searchCmd", box);
        assertSame(box, Phone.current());
        assertEquals(2, search.size());

        // The stub site matches only titles or tags that hold every word, and no video holds both
        // words, so the list shows a single placeholder row.
        box.setString("guitar chess");
        Phone.fire(search, "searchCmd", box);
        Phone.assertRows(asList("No videos found"), search);

        // A search after the no-match state must bring back real rows; the placeholder row must
        // not stay in the list.
        Phone.fire(search, "searchCmd", type(search, "videos"));
        Phone.fire(search, "searchCmd", type(search, "guitar"));
        Phone.assertRows(asList("Learn Guitar Chords in Ten Minutes", "Fingerstyle Guitar Lesson"), search);
    }

    @Test
    public void job03_popularListsEachPopularVideoOnceWithItsThumbnail() throws Exception {
        List popular = Phone.open(1, PopularScreen.class);
        Phone.assertRows(POPULAR, popular);
        assertNotNull(popular.getImage(0));
    }

    @Test
    public void job04_trendingListsEachTrendingVideoOnce() throws Exception {
        Phone.assertRows(TRENDING, Phone.open(2, TrendingScreen.class));
    }

    @Test
    public void job04b_listsTakeOneRowPerVideoWithReadableLinkTextAndCloseFailedThumbnails() throws Exception {
        // The page holds three distinct ids. The first is linked twice, the second has a URL as
        // its link text, and the third wraps its text in a tag. The expected result of First and
        // Second means: one row per id, a URL text is not taken as a title, and tags are stripped.
        String page = "<a href=\"/video/Unknown0001\">First</a> <a href=\"/video/Unknown0001\">Again</a>"
                + " <a href=\"/video/Unknown0002\">http://videohub.example/video/Unknown0002</a>"
                + " <a href=\"/video/Unknown0003\"><b>Second</b></a>";
        // The search screen is built directly, with no query. Waiting for the rows of the two menu
        // screens lets their own load finish before parse runs on them.
        List[] screens = {new SearchScreen(Phone.midlet()), Phone.open(1, PopularScreen.class),
            Phone.open(2, TrendingScreen.class)};
        Phone.assertRows(POPULAR, screens[1]);
        Phone.assertRows(TRENDING, screens[2]);
        for (List screen : screens) {
            // None of the ids is in the stub catalogue, so their thumbnails get 404. After parse,
            // this JVM may hold no more open sockets than before it.
            long sockets = Phone.sockets();
            // getDeclaredMethod looks only at the screen's own class, so each of the three classes
            // needs its own parse(String).
            Method parse = screen.getClass().getDeclaredMethod("parse", String.class);
            parse.setAccessible(true);
            parse.invoke(screen, page);
            assertEquals(2, Phone.field(screen, "count"));
            // Only the first two entries of titles are compared, since the array can be longer
            // than count.
            assertEquals(asList("First", "Second"), asList((String[]) Phone.field(screen, "titles")).subList(0, 2));
            assertTrue(Phone.sockets() <= sockets);
        }
    }

    @Test
    public void job05_openingAVideoRecordsItAndShowsItsDetails() throws Exception {
        Form playback = play(Phone.open(2, TrendingScreen.class), TRENDING, 0);

        // A watched entry is stored as id, title and thumbnail URL, joined by '|'.
        assertTrue(asList(Phone.midlet.watchedStore.getAll()).contains(
                "Hy2Pq6RsT9c|Nokia E72 Review Ten Years Later|http://img.youtube.com/vi/Hy2Pq6RsT9c/mqdefault.jpg"));
        assertTrue(playback.get(0) instanceof ImageItem);
        java.util.List<String> texts = Phone.texts(playback);
        assertTrue(texts.containsAll(asList("Nokia E72 Review Ten Years Later", "Channel: Retro Handsets",
                "Views: 120987", "Duration: 12:03", "http://s60tube.io.vn/video/Hy2Pq6RsT9c")));
        String description = texts.stream().filter(text -> text.startsWith("Does the business phone")).findFirst().get();
        // 253 characters is 250 characters of description plus the three dots.
        assertEquals(253, description.length());
        assertTrue(description.endsWith("..."));
    }

    @Test
    public void job06_fullAccessHandsTheUrlInTheFieldToThePhone() throws Exception {
        // Row 2 of popular is opened; the URL field is then overwritten, so the test proves the
        // field's current text is handed on, not the URL the screen first put there.
        PlaybackScreen playback = play(Phone.open(1, PopularScreen.class), POPULAR, 2);

        ((TextField) Phone.field(playback, "urlField")).setString("http://s60tube.io.vn/video/Jt8Ws3QeR1g?t=60");
        // The command arrives with the full-access item as its source, as a press on that item
        // delivers it.
        playback.commandAction((Command) Phone.field(playback, "openCmd"),
                (Item) Phone.field(playback, "fullAccessBtn"));
        Phone.assertHandedToThePhone("http://s60tube.io.vn/video/Jt8Ws3QeR1g?t=60");
    }

    @Test
    public void job07_watchedListsTitlesOpensAVideoAndClears() throws Exception {
        WatchedStore store = Phone.midlet().watchedStore;
        // Cleared first because job05 and job06 have already recorded videos in this shared store.
        store.clear();
        store.addIfNew("Zr7Kd1WnB5e", "Street Food Tour of Hanoi", "");
        // This id is the first id minus its last character, and the third call repeats the first
        // id. The two resulting rows show duplicates are detected by the whole id, not by a
        // prefix.
        store.addIfNew("Zr7Kd1WnB5", "Hanoi Cut Short", "");
        store.addIfNew("Zr7Kd1WnB5e", "Street Food Tour of Hanoi", "");

        List watched = Phone.open(3, WatchedScreen.class);
        Phone.assertRows(asList("[ Clear watched history ]", "Street Food Tour of Hanoi", "Hanoi Cut Short"), watched);
        Phone.select(watched, 2);
        // A watched row hands the phone the videohub.example address, not the s60tube address
        // shown on the playback screen.
        Phone.assertHandedToThePhone("http://videohub.example/video/Zr7Kd1WnB5");

        // Row 0 is the clear action, after which one placeholder row stays below it.
        Phone.select(watched, 0);
        Phone.assertRows(asList("[ Clear watched history ]", "No watched videos"), watched);
    }

    @Test
    public void job08_backReturnsToTheMainMenuOnEveryScreenAndExitEndsTheMidlet() throws Exception {
        // Array index equals the main-menu row of each screen.
        Class<?>[] screens = {SearchScreen.class, PopularScreen.class, TrendingScreen.class, WatchedScreen.class,
            AboutScreen.class};
        for (int row = 0; row < screens.length; row++) {
            Displayable screen = (Displayable) Phone.open(row, screens[row]);
            Phone.fire(screen, "backCmd", screen);
            Phone.shown(MainMenu.class);
        }
        SearchScreen search = Phone.open(0, SearchScreen.class);
        // Back from the search text box, not only from the list, also returns to the main menu.
        Phone.fire(search, "backCmd", type(search, "guitar"));
        MainMenu menu = Phone.shown(MainMenu.class);

        Phone.fire(menu, "exitCmd", menu);
        // After exit, the bridge's current MIDlet is no longer the one Phone started.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void job09_subscriptionsAreAddedOnceCheckedListedAndRemoved() {
        // A repeated id gives false. The final check expects exactly one entry, so the store must
        // hold no subscriptions when this test starts.
        assertTrue(SubscriptionManager.addSubscription("Qm3xT8vLp2A", "Learn Guitar Chords in Ten Minutes"));
        assertFalse(SubscriptionManager.addSubscription("Qm3xT8vLp2A", "Learn Guitar Chords in Ten Minutes"));
        assertTrue(SubscriptionManager.addSubscription("Ts5Ij1NwX9n", "Beginner Chess Openings"));
        assertTrue(SubscriptionManager.isSubscribed("Qm3xT8vLp2A"));

        assertTrue(SubscriptionManager.removeSubscription("Qm3xT8vLp2A"));
        assertFalse(SubscriptionManager.isSubscribed("Qm3xT8vLp2A"));
        // Removing an id that is no longer there gives false.
        assertFalse(SubscriptionManager.removeSubscription("Qm3xT8vLp2A"));
        assertEquals(new Vector<>(asList("Ts5Ij1NwX9n|Beginner Chess Openings")),
                SubscriptionManager.getAllSubscriptions());
    }

    @Test
    public void job10_httpClientHandsTheBodyOrTheErrorToItsListener() throws Exception {
        Vector<String> heard = new Vector<>();
        HttpListener listener = new HttpListener() {
            public void onSuccess(String result) {
                heard.add(result);
            }

            public void onError(String message) {
                heard.add("error " + message);
            }
        };
        // The listener is called from the client's own work, so the test polls for the first
        // result.
        new HttpClient("http://s60tube.io.vn/search?q=chess", listener).start();
        Phone.waitFor(() -> heard.size() == 1);
        assertTrue(heard.get(0).contains("<a href=\"/video/Ts5Ij1NwX9n\">Beginner Chess Openings</a>"));

        // The stub answers 404 for an id not in its catalogue, which reaches onError as "HTTP
        // error: 404".
        new HttpClient("http://img.youtube.com/vi/Unknown0000/mqdefault.jpg", listener).start();
        Phone.waitFor(() -> heard.size() == 2);
        assertEquals("error HTTP error: 404", heard.get(1));
    }

    @Test
    public void job11_imageLoaderLoadsAnImageOrGivesNull() {
        Image thumbnail = ImageLoader.load("http://img.youtube.com/vi/Qm3xT8vLp2A/mqdefault.jpg");
        // Stub thumbnails are 64 pixels wide.
        assertEquals(64, thumbnail.getWidth());
        // The 404 thumbnail gives null rather than an exception.
        assertNull(ImageLoader.load("http://img.youtube.com/vi/Unknown0000/mqdefault.jpg"));
    }

    /** Selects a row once the list shows its videos, and returns Playback once it has its details. */
    static PlaybackScreen play(List list, java.util.List<String> videos, int row) throws Exception {
        // Waiting for the rows first ensures the row index points at the intended video.
        Phone.assertRows(videos, list);
        Phone.select(list, row);
        PlaybackScreen playback = Phone.shown(PlaybackScreen.class);
        Phone.waitFor(() -> "Playback".equals(playback.getTitle()));
        return playback;
    }

    /** Opens the text box with the search command and types the query into it. */
    static TextBox type(SearchScreen search, String query) throws Exception {
        // With the list as the source, searchCmd opens the text box instead of running a search.
        Phone.fire(search, "searchCmd", search);
        TextBox box = (TextBox) Phone.field(search, "searchBox");
        Phone.waitFor(() -> Phone.current() == box);
        // The text is set only after the box is current, so the next searchCmd reads this query.
        box.setString(query);
        return box;
    }
}
