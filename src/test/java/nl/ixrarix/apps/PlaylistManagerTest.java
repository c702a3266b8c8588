/*
 * Tests the two playlist manager services, Audio458818_PlaylistManager and
 * Audio458820_PlaylistManager: their save, load, expand and cancel intents, the broadcasts they
 * send, the status they store, the playlist they hand to AudioService and how the Audio458818
 * screen reacts. Intents are started through the app and delivered by AppHarness's pump, and run
 * waits until a given number of broadcasts have come in, recorded as short strings such as
 * "PLAYLIST_NOT_LOADED:STALE". Remote m3u and pls playlists come from loopback HTTP servers, while
 * TestArraysManager supplies track arrays chosen by the test.
 */
package nl.ixrarix.apps;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<?> MANAGER = Audio458818_PlaylistManager.class;
    /**
     * Prefix shared by every extra the managers read and by the STATUS extra in their broadcasts.
     */
    private static final String EXTRA = "nl.ixrarix.apps.PlaylistManager.extra.";
    private static final String FILE = "Audio458818_playlist.json";
    private static final String KEY = "Audio458818/playlist_886190_266178_458818";
    private static final List<String> TONES = asList("Tone A", "Tone C", "Tone E");

    /**
     * The manager reading track arrays of the test's own, as resources can't be added at test
     * time: ids 1..4 are files, titles, descriptions and types.
     */
    public static class TestArraysManager extends Audio458818_PlaylistManager {
        /**
         * Set by the test before the expand intent is delivered and read by the manager instance
         * the harness creates.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // A fresh Resources over the same assets, metrics and configuration, differing only in
            // getStringArray.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Ids 1 to 4 map to indexes 0 to 3, so FILES_RES_ID 1 returns arrays[0]; any
                    // other id falls outside the array.
                    return arrays[id - 1];
                }
            };
        }
    }

    private AppHarness harness;
    private final List<String> events = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Screens opened through screen(), destroyed in tearDown.
     */
    private final List<ActivityController<Audio458818>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        harness = new AppHarness();
        listen(Audio458818_PlaylistManager.getActionPrefix());
        listen(Audio458820_PlaylistManager.getPrefix());
    }

    /** The broadcast manager outlives the test: its receivers go with it. */
    @After
    public void tearDown() {
        for (ActivityController<Audio458818> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(receiver);
        }
    }

    private ActivityController<Audio458818> screen(Bundle state) {
        ActivityController<Audio458818> screen = Robolectric.buildActivity(Audio458818.class);
        // A non-null bundle brings the screen up as if recreated from that saved state.
        screen = (state == null) ? screen.setup() : screen.setup(state);
        screens.add(screen);
        harness.pump();
        return screen;
    }

    /** Records each broadcast as its last word plus ":STATUS" when it carries one. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // One filter for the five broadcasts a manager sends under the given prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The action is prefix + "broadcast." + name and the name has no dot, so the last
                // dot falls just before the name: PLAYLIST_NOT_LOADED with STATUS "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED:STALE".
                events.add(action.substring(action.lastIndexOf('.') + 1) + ((status == null) ? "" : ":" + status));
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(receiver, filter);
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // Any class other than Audio458820_PlaylistManager, TestArraysManager included, uses
        // Audio458818's action prefix.
        String prefix = (manager == Audio458820_PlaylistManager.class) ? Audio458820_PlaylistManager.getPrefix()
                : Audio458818_PlaylistManager.getActionPrefix();
        return new Intent(prefix + "action." + action, null, harness.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Class<?> manager, int files, int titles, int descriptions, int types) {
        // SAVE_AFTER_EXPANDING makes an expansion also broadcast PLAYLIST_SAVED, which is why
        // callers wait for two events.
        return intent(manager, "EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent shippedExpand(Class<?> manager) {
        return expand(manager, R.array.Audio458818_track_files, R.array.Audio458818_track_titles,
                R.array.Audio458818_track_descriptions, R.array.Audio458818_track_types);
    }

    /** Starts the intent and returns the broadcasts once count of them came. */
    private List<String> run(int count, Intent intent) {
        // Clearing first keeps earlier steps' broadcasts out of the result; any that arrive after
        // count is reached but before the copy are included too.
        events.clear();
        harness.app.startService(intent);
        harness.await(() -> events.size() >= count);
        return new ArrayList<>(events);
    }

    private static Playlist playlist(String... titles) {
        String[] types = new String[titles.length];
        Arrays.fill(types, "asset");
        // Titles serve as file names and descriptions as well; a call with no titles gives an
        // empty playlist.
        return new Playlist.PlaylistExpander(KEY, "Saved").configure(titles, titles, titles, types).build();
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        // A null playlist gives an empty list.
        for (int i = 0; (p != null) && (i < p.size()); i++) {
            titles.add(p.getItem(i).title);
        }
        return titles;
    }

    private static List<String> rows(Audio458818 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        // A screen whose recycler has no adapter yet yields no rows.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            rows.add(adapter.getItem(i).title);
        }
        return rows;
    }

    private static MenuItem refreshItem(Audio458818 screen) {
        // The item is looked up in the support toolbar used as the action bar; it is null when the
        // menu has no Refresh item.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void saveThenLoadHandsFreshCopyToServiceAndReportsStaleMissingAndEmptyName() throws Exception {
        // SAVE with no shared playlist reports ERROR_SAVING; with a two-track shared playlist it
        // saves.
        assertEquals(asList("ERROR:ERROR_SAVING"), run(1, intent(MANAGER, "SAVE", FILE)));
        Audio458818_PlaylistManager.setSharedPlaylist(playlist("One", "Two"));
        assertEquals(asList("PLAYLIST_SAVED"), run(1, intent(MANAGER, "SAVE", FILE)));
        // Clearing the shared playlist means LOAD can only get its tracks from the file.
        Audio458818_PlaylistManager.setSharedPlaylist(null);

        assertEquals(asList("PLAYLIST_LOADED"), run(1, intent(MANAGER, "LOAD", FILE)));
        assertEquals(PlaylistStatus.FRESH, Audio458818_PlaylistManager.getStatus(harness.app));
        assertEquals(asList("One", "Two"), titles(Audio458818_PlaylistManager.getSharedPlaylist()));
        // Load hands the very same instance to the service.
        assertSame(Audio458818_PlaylistManager.getSharedPlaylist(), harness.service(AudioService.class).getPlaylist());

        File file = harness.app.getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Moving the saved timestamp back 25 hours, 90000000 ms, puts it past the 86400000 ms (24
        // hour) maximum age, so the next load reports STALE.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file.toPath(), saved.toString().getBytes(UTF_8));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(1, intent(MANAGER, "LOAD", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // A missing file is reported as NOT_FOUND, while an empty file name is an error.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(1, intent(MANAGER, "LOAD", "none.json")));
        assertEquals(asList("ERROR:ERROR_LOADING"), run(1, intent(MANAGER, "LOAD", "")));
    }

    @Test
    public void expandBuildsShippedArraysAndSavesAfterwards() {
        Audio458818_PlaylistManager.setSharedPlaylist(playlist());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, shippedExpand(MANAGER)));
        // After expanding and saving, the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio458818_PlaylistManager.getStatus(harness.app));
        Playlist expanded = Audio458818_PlaylistManager.getSharedPlaylist();
        assertEquals(TONES, titles(expanded));
        assertEquals("Audio458818", expanded.folder);
        // The service, holding no playlist, is handed the expanded one.
        assertSame(expanded, harness.service(AudioService.class).getPlaylist());
    }

    @Test
    public void expandFetchesRemoteM3uAndPlsAndFailsWhenAFetchFails() throws Exception {
        // The m3u holds one relative entry with a 120 s length and one absolute loopback URL with
        // length -1; the pls holds one absolute entry.
        HttpServer m3u = AppHarness.serve("/list.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:120,Song One\nsong1.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n".getBytes(UTF_8));
        HttpServer pls = AppHarness.serve("/list.pls", "audio/x-scpls",
                "[playlist]\nFile1=http://127.0.0.1:1/two.mp3\nLength1=60\nNumberOfEntries=1\n".getBytes(UTF_8));
        try {
            TestArraysManager.arrays = new String[][] {{"track1.wav", AppHarness.url(m3u, "/list.m3u"), AppHarness.url(pls, "/list.pls")},
                    {"Tone", "Mix", "Station"}, {"", "", ""}, {"asset", "m3u", "pls"}};
            Audio458818_PlaylistManager.setSharedPlaylist(playlist());
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, expand(TestArraysManager.class, 1, 2, 3, 4)));
            Playlist p = Audio458818_PlaylistManager.getSharedPlaylist();
            // The asset row comes first, then the m3u's two entries under their EXTINF titles,
            // then the pls entry under its array title "Station".
            assertEquals(asList("Tone", "Song One", "Radio", "Station"), titles(p));
            // The relative song1.mp3 resolves against the m3u's own URL.
            assertEquals(AppHarness.url(m3u, "/song1.mp3"), p.getItemUrl(1));
            // The entry with length -1 comes out LIVE, the other fetched entries REMOTE.
            assertEquals(asList(AudioItem.Source.ASSET, AudioItem.Source.REMOTE, AudioItem.Source.LIVE, AudioItem.Source.REMOTE),
                    asList(p.getItem(0).source, p.getItem(1).source, p.getItem(2).source, p.getItem(3).source));

            // The server has no context for this path, so the fetch fails and the whole expansion
            // reports ERROR_EXPANDING.
            TestArraysManager.arrays[0][1] = AppHarness.url(m3u, "/gone.m3u");
            assertEquals(asList("ERROR:ERROR_EXPANDING"), run(1, expand(TestArraysManager.class, 1, 2, 3, 4)));
        } finally {
            m3u.stop(0);
            pls.stop(0);
        }
    }

    /** A server whose m3u (one entry) answers only once released; hit counts down when it is asked. */
    private static HttpServer slowServer(CountDownLatch hit, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            // Counting down before blocking tells the test the fetch is under way.
            hit.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            byte[] body = "slow.mp3\n".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points TestArraysManager at this server as a single m3u row titled "Slow".
        TestArraysManager.arrays = new String[][] {{AppHarness.url(server, "/slow.m3u")}, {"Slow"}, {""}, {"m3u"}};
        return server;
    }

    @Test
    public void cancelStopsRunningExpansionAndQueuedLoad() throws Exception {
        CountDownLatch hit = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = slowServer(hit, release);
        try {
            Audio458818_PlaylistManager.setSharedPlaylist(playlist());
            harness.app.startService(expand(TestArraysManager.class, 1, 2, 3, 4));
            // The expansion is now blocked inside its fetch of the slow m3u.
            harness.await(() -> hit.getCount() == 0);
            harness.app.startService(intent(TestArraysManager.class, "LOAD", FILE));
            harness.app.startService(intent(TestArraysManager.class, "CANCEL", null));
            // The LOAD and CANCEL intents are delivered while the expansion still waits, so the
            // load is queued behind it.
            harness.pump();
            // Releasing the fetch lets the cancelled expansion return and report before the queued
            // load reports its own cancellation.
            release.countDown();
            harness.await(() -> events.size() >= 2);
            assertEquals(asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), events);
        } finally {
            // Frees the server thread if the test failed earlier; counting down a latch already at
            // zero does nothing.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void screenShowsLoadedRowsAndExpandsWhenNotLoaded() {
        // The screen is open before the loads so it receives their broadcasts.
        Audio458818 screen = screen(null).get();
        Audio458818_PlaylistManager.setSharedPlaylist(playlist("One", "Two"));
        run(1, intent(MANAGER, "SAVE", FILE));

        harness.app.startService(intent(MANAGER, "LOAD", FILE));
        harness.await(() -> rows(screen).equals(asList("One", "Two")));
        // A missing file makes the screen fall back to expanding the shipped arrays, so its rows
        // become the three tones.
        harness.app.startService(intent(MANAGER, "LOAD", "none.json"));
        harness.await(() -> rows(screen).equals(TONES));
    }

    @Test
    public void refreshItemAfterRestoreSpinsUntilExpandedAndRestartReloads() throws Exception {
        CountDownLatch hit = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = slowServer(hit, release);
        try {
            // The shipped arrays name no remote playlist: no Refresh item.
            ActivityController<Audio458818> shipped = Robolectric.buildActivity(Audio458818.class).setup();
            // The shipped arrays name no remote playlist, so the menu has no Refresh item.
            assertNull(refreshItem(shipped.get()));
            shipped.pause().stop().destroy();
            // The screen comes back while its manager expands a remote playlist.
            Audio458818_PlaylistManager.setSharedPlaylist(playlist());
            harness.app.startService(expand(TestArraysManager.class, 1, 2, 3, 4));
            harness.await(() -> hit.getCount() == 0);
            Bundle state = new Bundle();
            // These saved flags make the restored screen treat its playlist as expandable with a
            // Refresh item; as the expansion is still blocked, that item shows its expanded action
            // view.
            state.putBoolean("NeedRefreshAction", true);
            state.putBoolean("PlaylistIsExpandable", true);
            ActivityController<Audio458818> controller = screen(state);
            Audio458818 screen = controller.get();
            MenuItem refresh = refreshItem(screen);
            assertTrue(refresh.isActionViewExpanded());
            release.countDown();
            // Once the fetch is released, the action view collapses and the single "Slow" row
            // appears.
            harness.await(() -> !refresh.isActionViewExpanded() && rows(screen).equals(asList("Slow")));
            // Waiting for SAVED makes the restart below find the saved file.
            harness.await(() -> Audio458818_PlaylistManager.getStatus(harness.app) == PlaylistStatus.SAVED);

            events.clear();
            // Restarting the screen reloads the playlist, seen as a PLAYLIST_LOADED broadcast.
            controller.pause().stop().restart().resume();
            harness.await(() -> events.contains("PLAYLIST_LOADED"));

            // Selecting Refresh starts another expansion; this one ends with the three shipped
            // tones.
            assertTrue(screen.onOptionsItemSelected(refreshItem(screen)));
            MenuItem spinning = refreshItem(screen);
            assertTrue(spinning.isActionViewExpanded());
            harness.await(() -> !spinning.isActionViewExpanded() && rows(screen).equals(TONES));
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void otherManagerDoesTheSameUnderItsOwnActionsAndPreferences() {
        Class<?> manager = Audio458820_PlaylistManager.class;
        Audio458820_PlaylistManager.setCurrentPlaylist(playlist());
        // The other manager expands and saves the shipped arrays under its own prefix and hands
        // the result to the service.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, shippedExpand(manager)));
        assertEquals(PlaylistStatus.SAVED, Audio458820_PlaylistManager.readStatus(harness.app));
        assertSame(Audio458820_PlaylistManager.getCurrentPlaylist(), harness.service(AudioService.class).getPlaylist());

        // Clearing the current playlist means LOAD can only get its tracks from the file.
        Audio458820_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(1, intent(manager, "LOAD", FILE)));
        assertEquals(TONES, titles(Audio458820_PlaylistManager.getCurrentPlaylist()));
        // Audio458818's status stays UNKNOWN, so the other manager's SAVED status is stored apart
        // from it.
        assertEquals(PlaylistStatus.UNKNOWN, Audio458818_PlaylistManager.getStatus(harness.app));
    }
}
