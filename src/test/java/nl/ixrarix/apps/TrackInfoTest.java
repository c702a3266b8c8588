/*
 * Exercises the Track info item of the player screen: choosing it shows a ProgressDialog while
 * screen.infoTask gathers details, and once screen.showingTrackInfo turns true the latest dialog
 * is the info dialog. Helpers load a playlist through the shared playlist and the PLAYLIST_LOADED
 * broadcast, select rows by calling onContextItemSelected directly, and read sections whose
 * heading and text must share one visibility. Local HttpServers provide a statistics page, a
 * stream with no statistics, a stopped server and a reply held back by a latch. Other tests cancel
 * the progress dialog and recreate the screen while the info shows or while the playlist is marked
 * as loading.
 */
package nl.ixrarix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The Track info item of a row's context menu: progress dialog 3, its task, then info dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHarness harness;
    private ActivityController<Audio458818> controller;
    private Audio458818 screen;

    @Before
    public void openScreen() {
        harness = new AppHarness();
        // The controller is kept so tests can recreate the screen as a rotation does.
        controller = Robolectric.buildActivity(Audio458818.class, new Intent(harness.app, Audio458818.class)).setup();
        screen = controller.get();
        harness.pump();
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        // Every asset file descriptor maps to the single key asset, so the title added below is
        // found for whichever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded A");
        Dialog info = trackInfo(0);
        // The title section is the playlist title, a blank line, then the embedded title.
        assertEquals("Tone A" + System.lineSeparator() + System.lineSeparator() + "Embedded A", text(info, R.id.title_text));
        assertEquals("A 440 Hz test tone", section(info, R.id.description_heading, R.id.description_text));
        // Sections without data are gone, heading and text alike.
        assertNull(section(info, R.id.artist_heading, R.id.artist_text));
        assertNull(section(info, R.id.album_heading, R.id.album_text));
        assertNull(section(info, R.id.year_heading, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileIsReadThroughItsUrl() {
        // The shadow retriever stands for the file's tags, so nothing connects to this url.
        String url = "http://127.0.0.1:8/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded R");
        // load names tracks Track i and describes them About i, which is why row 0 reads Track 0
        // and About 0.
        load(new String[]{url}, new String[]{"remote"});
        Dialog info = trackInfo(0);
        assertEquals("Track 0" + System.lineSeparator() + System.lineSeparator() + "Embedded R",
                text(info, R.id.title_text));
        assertEquals("About 0", section(info, R.id.description_heading, R.id.description_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        // The statistics are expected from /7.html on the stream's own host and port; going by the
        // expected text, 3 is the listener count, 7 the peak, 100 the maximum, 5 the unique
        // listeners, 128 the bitrate, and everything after the sixth comma, its comma included,
        // the song title.
        HttpServer server = AppHarness.serve("/7.html", "text/html",
                "<html><body>3,1,7,100,5,128,Song, B</body></html>".getBytes(StandardCharsets.UTF_8));
        try {
            load(new String[]{AppHarness.url(server, "/stream")}, new String[]{"live"});
            Dialog info = trackInfo(0);
            String sep = System.lineSeparator();
            assertEquals("Track 0" + sep + sep + "Song, B", text(info, R.id.title_text));
            assertEquals("Stream is online" + sep + "Listeners: 3 (5 unique)" + sep + "Peak listeners: 7" + sep
                    + "Max listeners: 100" + sep + "Bitrate: 128 kbps",
                    section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamWithoutStatisticsOpensWithoutThatSection() throws Exception {
        // noStats serves only the stream path, and gone is stopped before use, so its port refuses
        // connections; both rows must still open their info.
        HttpServer noStats = AppHarness.serve("/stream", "audio/mpeg", new byte[1]);
        HttpServer gone = AppHarness.serve("/stream", "audio/mpeg", new byte[1]);
        gone.stop(0);
        try {
            load(new String[]{AppHarness.url(noStats, "/stream"), AppHarness.url(gone, "/stream")},
                    new String[]{"live", "live"});
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(i);
                // Without a song title the title section holds only the playlist title, with no
                // separator.
                assertEquals("Track " + i, text(info, R.id.title_text));
                assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
                ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
                harness.pump();
            }
        } finally {
            noStats.stop(0);
        }
    }

    @Test
    public void cancellingProgressCancelsTask() throws Exception {
        // The latch holds the statistics reply, so the task stays busy until the test lets it go.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // -1 means the 404 has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            load(new String[]{AppHarness.url(server, "/stream")}, new String[]{"live"});
            select(0);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            TrackInfoTask task = screen.infoTask;
            assertTrue(progress.isShowing());
            // Cancelling the progress dialog must cancel the task and close the dialog.
            progress.cancel();
            harness.pump();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            // Once released, the task finishes, but a cancelled task must show no info: the flag
            // stays false and the progress dialog remains the latest.
            release.countDown();
            harness.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertFalse(screen.showingTrackInfo);
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        } finally {
            // Counting down again releases the handler if an assertion failed earlier; on a latch
            // already at zero it does nothing.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void rotationKeepsInfoDialogAndText() {
        Dialog before = trackInfo(1);
        // After recreation the new screen must show its own info dialog with the same text, while
        // the old one is closed.
        screen = controller.recreate().get();
        harness.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue((info != before) && info.isShowing() && !before.isShowing());
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("A 523 Hz test tone", section(info, R.id.description_heading, R.id.description_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
    }

    @Test
    public void progressRestoredWhileThePlaylistLoadsStillEndsInTheInfo() {
        select(0);
        // commit writes at once, so the recreated screen starts with the manager's status reading
        // LOADING.
        harness.app.getSharedPreferences("nl.ixrarix.apps.Audio458818.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        screen = controller.recreate().get();
        // Despite the loading status, the restored progress still has to end in row 0's info
        // dialog.
        harness.await(() -> screen.showingTrackInfo);
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Hands the screen a playlist as the playlist manager does when it has loaded one. */
    private void load(String[] urls, String[] types) {
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About " + i;
        }
        Audio458818_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander(
                "Audio458818/playlist_886190_266178_458818", "Test")
                .configure(urls, titles, descriptions, types).build());
        // The broadcast uses the screen as context; every track has a title and a description.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        harness.pump();
    }

    private void select(int index) {
        // The item has group 6 and the row index as its id, which is how the row is passed in; the
        // screen must report it handled.
        assertTrue(screen.onContextItemSelected(new RoboMenu(screen).add(6, index, 0,
                R.string.audio_context_menu_track_info)));
    }

    /** Chooses Track info for the row; returns the info dialog, which replaces the progress dialog. */
    private Dialog trackInfo(int index) {
        select(index);
        // The progress dialog must already be showing when selection returns.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue((progress instanceof ProgressDialog) && progress.isShowing());
        // showingTrackInfo turns true when the info dialog replaces the progress.
        harness.await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && !progress.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A section's text, or null when its heading and text are both gone. */
    private static String section(Dialog dialog, int headingId, int textId) {
        // Heading and text must share a visibility; only GONE yields null, so an invisible section
        // would still return its text.
        int visibility = dialog.findViewById(textId).getVisibility();
        assertEquals(visibility, dialog.findViewById(headingId).getVisibility());
        return (visibility == View.GONE) ? null : text(dialog, textId);
    }
}
