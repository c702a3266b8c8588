/*
 * Drives AudioCacheService and the Audio458818 screen through AppHarness against a loopback HTTP
 * server. Results are checked by recording every local broadcast the cache sends. setUp serves
 * /a.mp3 with a 30000-byte body and /page.mp3 as text/html. It also serves /slow.mp3, which stalls
 * after 100 bytes until the release latch opens, so a test can act mid-download. Tests wait
 * through harness.await on broadcasts, item states and files. tearDown opens the latch first, so a
 * stalled handler can finish before the server stops.
 */
package nl.ixrarix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import nl.ixrarix.apps.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The audio cache: downloads from a loopback server, cancel, delete, cache files, the updater and
 * the screen's cache actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Its content is never inspected; only its length and an exact byte-for-byte copy are checked.
     */
    private static final byte[] BODY = new byte[30000];
    private final List<Intent> events = new ArrayList<>();
    /**
     * Counted down once, by a test or by tearDown. Until then /slow.mp3 keeps its response open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AppHarness harness;
    private AudioCacheService cache;
    private HttpServer server;
    private BroadcastReceiver receiver;
    private ActivityController<Audio458818> screen;
    /**
     * Replaced on every PROGRESS broadcast, so after a download it holds the last progress
     * notification.
     */
    private Notification progressShown;

    @Before
    public void setUp() throws Exception {
        // Every MediaPlayer data source reports a 1500 ms duration with no preparation delay, so
        // playback started by the screen can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        harness = new AppHarness();
        cache = harness.service(AudioCacheService.class);
        server = AppHarness.serve("/a.mp3", "audio/mpeg", BODY);
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The declared length of 4 matches the four bytes written.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        // Sends a part of the body, then waits for the test to release the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client sees an ordinary transfer that
            // simply pauses.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 100);
                out.flush();
                // Blocks only this server handler thread, never the test thread.
                release.await();
                out.write(BODY, 100, BODY.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        IntentFilter filter = new IntentFilter("nl.ixrarix.apps.FileDownloader.broadcast.PROGRESS");
        // One filter covers the downloader's progress and all six cache results.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("nl.ixrarix.apps.AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The cache service, registered first, has just updated its notification.
                    progressShown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                }
            }
        };
        // Registered on the fresh LocalBroadcastManager that the AppHarness constructor reset.
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first, so a /slow.mp3 handler that is still waiting can return before
        // server.stop.
        release.countDown();
        if (screen != null) {
            // Winds the screen down before the cache service it uses is destroyed.
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(receiver);
        cache.onDestroy();
        server.stop(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String url(String path) {
        return AppHarness.url(server, path);
    }

    /**
     * True if any recorded broadcast's action ends in the given name and, when key is non-null,
     * its FROM_URI extra equals key.
     */
    private boolean seen(String action, String key) {
        for (Intent intent : events) {
            if (intent.getAction().endsWith("." + action)
                    && (key == null || key.equals(intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI")))) {
                return true;
            }
        }
        return false;
    }

    private Intent cacheIntent(String action, String key) {
        // Explicit intent to the cache service. startService only queues it, and harness.pump
        // delivers it.
        return new Intent("nl.ixrarix.apps.AudioCache.action." + action, null, harness.app, AudioCacheService.class)
                .putExtra("nl.ixrarix.apps.extra.FROM_URI", key);
    }

    /** Marks key saved at a file on disk holding "old". */
    private File cached(String key) throws Exception {
        // Places the file at the path the map builds for key.
        File file = new File(cache.cacheMap.createFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        cache.cacheMap.setFilePath(key, file.getPath());
        // The saved state is set by hand, with no download, so the test starts from an item
        // already on disk.
        cache.setItemSaved(key, true);
        return file;
    }

    @Test
    public void downloadByIntentSavesTheItemAndWritesItsCacheFile() throws Exception {
        // Ties the map to this file so the saved state can be read back at the end.
        cache.switchToFile("audio_cache.dat");
        String key = url("/a.mp3");
        // The autoplay intent is a broadcast, so firing it shows up among the shadow app's
        // broadcast intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(harness.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        harness.app.startService(cacheIntent("DOWNLOAD", key)
                .putExtra("nl.ixrarix.apps.extra.AUTOPLAY", true)
                .putExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT", autoplay));
        // Waits for SAVED, which this test treats as the run's final step.
        harness.await(() -> seen("SAVED", null));

        assertTrue(seen("DOWNLOADING", key) && seen("DOWNLOADED", key));
        // Both progress and max equal 30000, so the last progress notification reports a full
        // download.
        assertEquals(BODY.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(BODY.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        File file = new File(cache.getFilePath(key));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(key));
        assertTrue(shadowOf(harness.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
        // Read from disk anew, so this checks the written file rather than the live map.
        AudioCacheMap back = AudioCacheMap.readFile(harness.app, "audio_cache.dat");
        assertTrue(back.isCached(key));
        assertEquals(file.getPath(), back.getFilePath(key));
    }

    @Test
    public void refusedTypeOrFailedFetchGivesError() {
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        // Both downloads start without an intent. The first gets text/html, and the second gets a
        // 404 because no context matches its path.
        cache.download(page);
        cache.download(missing);
        harness.await(() -> cache.getItem(page).state == CacheState.ERROR
                && cache.getItem(missing).state == CacheState.ERROR);

        assertTrue(seen("ERROR", null));
        assertFalse(cache.isCached(page) || cache.isCached(missing));
        // A failed key still has a path from getFilePath, but nothing is written there.
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void itemCachedOnDiskGivesAlreadyInCache() throws Exception {
        String key = url("/a.mp3");
        cached(key);
        // The first cache file, not yet on disk, keeps what the service already held.
        cache.switchToFile("audio_cache.dat");
        harness.app.startService(cacheIntent("DOWNLOAD", key));
        harness.await(() -> seen("ALREADY_IN_CACHE", key));

        // READY, not QUEUED: no download was started, so no downloading notification is left.
        assertEquals(CacheState.READY, cache.getItem(key).state);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelDownloadOfRunningAndQueuedItems() throws Exception {
        // running stalls after 100 bytes; queued is added while running still holds its
        // connection.
        String running = url("/slow.mp3");
        String queued = url("/a.mp3");
        cache.download(running);
        cache.download(queued);
        harness.await(() -> seen("DOWNLOADING", running));
        // Both are cancelled while running is stalled mid-body.
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        // Delivers the cancellations before the server is released, so the download cannot finish
        // first.
        harness.pump();
        release.countDown();
        harness.await(() -> cache.getItem(running).state == CacheState.CANCELLED
                && cache.getItem(queued).state == CacheState.CANCELLED);

        // Neither the interrupted download nor the queued one leaves a file behind.
        assertFalse(new File(cache.getFilePath(running)).exists());
        assertFalse(new File(cache.getFilePath(queued)).exists());
        assertFalse(seen("DOWNLOADED", null));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String key = url("/a.mp3");
        File file = cached(key);
        harness.app.startService(cacheIntent("DELETE", key));
        harness.await(() -> seen("DELETED", key));

        assertFalse(file.exists());
        assertFalse(cache.isCached(key));

        // A delete that ends after the service is gone still marks the item in its map.
        String other = url("/a.mp3?b");
        cached(other);
        // Kept so the map can still be checked after the service is destroyed.
        AudioCacheMap map = cache.cacheMap;
        cache.deleteItem(other);
        cache.onDestroy();
        harness.await(() -> seen("DELETED", other));
        assertFalse(map.isCached(other));
    }

    @Test
    public void olderCacheFileIsMergedAndDeletedOnce() throws Exception {
        String key = url("/a.mp3");
        // Written under the older file name that loadIfAvailable merges from.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setFilePath(key, "/old/a.mp3");
        older.setItemSaved(key, true);
        older.writeFile(harness.app, "Audio458818_cache.dat");
        File olderFile = harness.app.getFileStreamPath("Audio458818_cache.dat");

        cache.switchToFile("audio_cache.dat");
        // await covers both the key being merged and the older file being removed.
        cache.loadIfAvailable("Audio458818_cache.dat");
        harness.await(() -> cache.isCached(key) && !olderFile.exists());
        // The service's map is the same object registered for the current file name.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals("/old/a.mp3", cache.getFilePath(key));

        // Writing the older file again and reloading must start no service, so the merge happens
        // only once.
        older.writeFile(harness.app, "Audio458818_cache.dat");
        cache.loadIfAvailable("Audio458818_cache.dat");
        assertNull(shadowOf(harness.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedThereByTheUpdater() throws Exception {
        String key = url("/a.mp3");
        // The download starts while other.dat is current and the service then switches, so the
        // result must land in other.dat.
        cache.switchToFile("other.dat");
        cache.download(key);
        cache.switchToFile("audio_cache.dat");
        harness.await(() -> seen("DOWNLOADED", key));

        AudioCacheMap other = AudioCacheMap.readFile(harness.app, "other.dat");
        assertTrue(other.isCached(key));
        assertEquals(CacheState.DOWNLOADED, other.getItemStatus(key));
        // The current map never receives the key.
        assertFalse(cache.hasItem(key));
    }

    /** Opens the screen and hands it a playlist of remote tracks as the playlist manager does. */
    private Playlist startScreen(String... paths) {
        String[] urls = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = url(paths[i]);
            types[i] = "remote";
        }
        // Every item's url points at this server and every type is remote.
        Playlist playlist = new Playlist.PlaylistExpander("Audio458818/playlist_886190_266178_458818", "Remote")
                .configure(urls, paths, paths, types).build();
        screen = Robolectric.buildActivity(Audio458818.class, new Intent(harness.app, Audio458818.class)).setup();
        // Set after setup, so the screen takes the playlist from the loaded broadcast rather than
        // at creation.
        Audio458818_PlaylistManager.setSharedPlaylist(playlist);
        LocalBroadcastManager.getInstance(harness.app).sendBroadcast(new Intent(
                "nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        harness.pump();
        return playlist;
    }

    @Test
    public void freshScreenSyncsTheLoadedCacheFile() throws Exception {
        String gone = url("/gone.mp3"), kept = url("/kept.mp3"), queued = url("/a.mp3"), playing = url("/playing.mp3");
        // The file the screen loads holds four cases. gone is saved with no file on disk, and kept
        // has a file and is DOWNLOADED. queued is QUEUED, and playing is PLAYING.
        AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.setFilePath(gone, earlier.createFilePath(gone));
        earlier.setItemSaved(gone, true);
        File keptFile = new File(earlier.createFilePath(kept));
        keptFile.getParentFile().mkdirs();
        Files.write(keptFile.toPath(), "old".getBytes());
        earlier.setFilePath(kept, keptFile.getPath());
        earlier.setItemStatus(kept, CacheState.DOWNLOADED);
        earlier.setItemStatus(queued, CacheState.QUEUED);
        earlier.setItemStatus(playing, CacheState.PLAYING);
        earlier.writeFile(harness.app, "audio_cache.dat");

        startScreen("/gone.mp3", "/kept.mp3", "/a.mp3", "/playing.mp3");
        // The sync is expected to download the queued item and to turn PLAYING into STOPPED.
        harness.await(() -> cache.isCached(queued) && cache.getItem(playing).state == CacheState.STOPPED);

        // A saved item whose file is missing is no longer cached, while an item with its file
        // stays cached.
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept) && keptFile.exists());
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(queued)).toPath()));
    }

    @Test
    public void returningToTheScreenSyncsTheLoadedMap() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Registered before the screen opens, so the service takes this very map, as the
        // assertSame confirms.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        Playlist playlist = startScreen("/gone.mp3", "/playing.mp3");
        assertSame(map, cache.cacheMap);
        String playing = playlist.getItemUrl(1);
        map.setItemStatus(playing, CacheState.PLAYING);

        // Coming back to the screen binds again, which runs the sync task.
        screen.pause().stop().restart().resume();
        harness.await(() -> map.getItemStatus(playing) == CacheState.STOPPED);
    }

    @Test
    public void contextItemsActThroughTheCacheService() throws Exception {
        Playlist playlist = startScreen("/a.mp3", "/a.mp3?b", "/slow.mp3");
        Audio458818 activity = screen.get();
        String a = playlist.getItemUrl(0), b = playlist.getItemUrl(1), slow = playlist.getItemUrl(2);

        // The group id chooses the action and the item id the playlist index. As the awaited
        // results show, group 12 on index 0 leads to a being cached, and group 19 leads to its
        // DELETED broadcast.
        activity.onContextItemSelected(menuItem(12, 0));
        harness.await(() -> cache.isCached(a));
        File fileA = new File(cache.getFilePath(a));
        assertTrue(fileA.exists());
        activity.onContextItemSelected(menuItem(19, 0));
        harness.await(() -> seen("DELETED", a));
        assertFalse(fileA.exists());

        AudioService audio = harness.service(AudioService.class);
        // Group 11 on index 1 ends with b cached and set as the audio service's current item.
        activity.onContextItemSelected(menuItem(11, 1));
        harness.await(() -> cache.isCached(b) && audio.getCurrentItem() != null && b.equals(audio.getCurrentItem().url));

        activity.onContextItemSelected(menuItem(12, 2));
        harness.await(() -> seen("DOWNLOADING", slow));
        // Group 13 on the stalled item ends in CANCELLED once the latch lets the server finish.
        activity.onContextItemSelected(menuItem(13, 2));
        harness.pump();
        release.countDown();
        harness.await(() -> cache.getItem(slow).state == CacheState.CANCELLED);

        // Progress is set by hand to 700, and group 18 on index 0 brings it back to 0.
        cache.setProgress(a, 700);
        activity.onContextItemSelected(menuItem(18, 0));
        assertEquals(0, cache.getItem(a).progress);
    }

    private static RoboMenuItem menuItem(int group, int index) {
        // The constructor argument becomes the item id; together with the group id it is all the
        // screen receives.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }
}
