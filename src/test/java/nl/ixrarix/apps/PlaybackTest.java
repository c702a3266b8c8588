/*
 * Exercises playback through AudioService, driven from the Audio458818 screen's rows, buttons,
 * seek bar and menu, or from intents sent to the service, and checks the state broadcasts, the
 * service's getters and what the screen shows. Each test builds a fresh AppHarness, whose single
 * AudioService instance is the one the screen binds to. ShadowMediaPlayer reports every source as
 * lasting duration milliseconds, so advancing the main looper's clock by that much ends a track.
 * Every helper that acts on the screen ends with a pump, so started intents and posted work land
 * before the assertions.
 */
package nl.ixrarix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback through AudioService, driven by the screen's controls or the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every state string broadcast during the test, in arrival order; several tests compare the
     * whole sequence.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the STATE extra adds null here.
            states.add(intent.getStringExtra("nl.ixrarix.apps.extra.STATE"));
        }
    };
    private AppHarness harness;
    private AudioService service;
    private ActivityController<Audio458818> controller;
    private Audio458818 screen;
    /**
     * Shadow of the most recently created MediaPlayer, captured by the create listener so a test
     * can raise a player error on it.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Track length in milliseconds reported for every source; 61000 ms is 61 s, shown as "1:01".
     */
    private int duration = 61000;

    @Before
    public void setUp() {
        // The lambda reads the duration field on each call, so a test that changes duration before
        // a track is prepared gets the new length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // AppHarness clears the app's static playlists and the broadcast manager instance, so it
        // has to be built before the receiver is registered or the registration would be lost.
        harness = new AppHarness();
        service = harness.service(AudioService.class);
        IntentFilter filter = new IntentFilter("nl.ixrarix.apps.broadcast.STATE_CHANGED");
        // The filter also lists the default category, so a state broadcast carrying that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(stateReceiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(stateReceiver);
        if (controller != null) {
            // A test that tears the screen down itself sets controller to null, so the screen is
            // not driven through pause, stop and destroy a second time.
            controller.pause().stop().destroy();
        }
    }

    /**
     * A null intent opens the screen with no launch extras.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio458818.class, intent).setup();
        screen = controller.get();
        harness.pump();
    }

    /**
     * Rows are the recycler's laid-out children, so i is the position among the rows on screen.
     */
    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.pump();
    }

    private void menu(int id) {
        // clickMenuItem goes through the activity's options-item handling, as a tap on the menu
        // would.
        shadowOf(screen).clickMenuItem(id);
        harness.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(int i) {
        row(i).performClick();
        harness.pump();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Advancing the clock by the full duration lets the shadow player reach its end and
        // complete; pump then delivers whatever the service starts next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        harness.pump();
    }

    @Test
    public void rowTapPlaysTrack() {
        open(null);
        tapRow(1);
        // Preparing followed by Playing shows the tap went through a fresh prepare of the track.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Tone C", text(R.id.track_title));
        // The bar's maximum is the reported duration; TimeFormatter turns 61000 ms into 61 s, that
        // is 1 minute and 1 second, "1:01".
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("1:01", text(R.id.time_total));
        // Exactly one of pause and play is visible; during playback it is pause.
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row is marked selected.
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
    }

    @Test
    public void playPauseAndStopMenuItem() {
        open(null);
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the current time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        menu(R.id.stop);
        // Stopping clears the service's track, so the screen falls back to the play button and an
        // empty title rather than the no_track text shown on launch.
        assertFalse(service.hasTrack());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        // The play button resumed the paused track rather than preparing it again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void leavingThePausedScreenStopsTheBlink() {
        open(null);
        tapRow(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // The screen is destroyed while paused, and controller is cleared so tearDown leaves it
        // alone.
        controller.pause().stop().destroy();
        controller = null;
        // Sampling the visibility before and after another 500 ms shows no blink step reaches the
        // destroyed screen's view.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void prevAndNextMoveTheServiceOrTheScreensCursor() {
        open(null);
        tapRow(0);
        // With Tone A playing, next moves the service to row 1, Tone C, and prev back to Tone A,
        // and playback keeps going.
        click(R.id.next);
        assertEquals("Tone C", service.getTitle());
        click(R.id.prev);
        assertEquals("Tone A", service.getTitle());
        assertTrue(service.isPlaying());

        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").configure(new String[] {"track3.wav"},
                new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build();
        // Once the service holds a playlist other than the screen's, next only moves the screen's
        // cursor to row 1 while the service keeps Tone A; play then plays the cursor's track, Tone
        // C.
        AudioService.setPlaylist(other);
        click(R.id.next);
        assertEquals("Tone A", service.getTitle());
        assertTrue(row(1).isSelected());
        click(R.id.play);
        assertEquals("Tone C", service.getTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        tapRow(0);
        click(R.id.pause);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A touch down and up at the bar's centre moves its progress there; the track is paused
        // first so the position does not advance while it is read.
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        harness.pump();
        int target = bar.getProgress();
        assertTrue(target > 0);
        // The service's position must equal the bar's progress exactly, and the current time shows
        // that value through TimeFormatter.
        assertEquals(target, service.getPosition());
        assertEquals(TimeFormatter.format(target), text(R.id.time_current));
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() {
        open(null);
        tapRow(1);
        // Repeat starts off: after Tone C the next row, Tone E, plays, and finishing the last row
        // leaves the service with no track.
        finishTrack();
        assertEquals("Tone E", service.getTitle());
        finishTrack();
        assertFalse(service.hasTrack());

        // One click on the repeat indicator repeats the current track, so Tone C plays again.
        click(R.id.indicator_repeat);
        tapRow(1);
        finishTrack();
        assertEquals("Tone C", service.getTitle());
        assertTrue(service.isPlaying());

        // A second click repeats all tracks, so finishing the last row, Tone E, wraps round to
        // Tone A.
        click(R.id.indicator_repeat);
        tapRow(2);
        finishTrack();
        assertEquals("Tone A", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void finishedTrackFollowsTheShuffledOrder() {
        // A 500 ms track keeps each of the forty finishTrack calls in the loop short.
        duration = 500;
        open(null);
        // Two repeat clicks reach repeat-all, so playback goes on past the last row; the shuffle
        // click then turns shuffle on.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        // Each new shuffle plays the two other tracks before A comes round again; row order
        // would always play C, then E.
        int reordered = 0;
        for (int round = 0; round < 20; round++) {
            // Turning shuffle off and on again draws a new order for this round before row 0 is
            // tapped.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            tapRow(0);
            finishTrack();
            String second = service.getTitle();
            finishTrack();
            List<String> played = Arrays.asList(second, service.getTitle());
            assertTrue(played.contains("Tone C") && played.contains("Tone E"));
            // If both orders were equally likely, all twenty rounds coming out C first would have
            // a chance of 1 in 2^20, about one in a million.
            reordered += second.equals("Tone E") ? 1 : 0;
        }
        assertTrue(reordered > 0);
    }

    @Test
    public void shuffleAndRepeatAreStoredToastedTintedAndApplied() {
        open(null);
        tapRow(0);
        // The preferences file the screen stores its modes in, read back directly.
        SharedPreferences prefs = screen.getSharedPreferences("nl.ixrarix.apps.AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Both indicators start with the same colour filter, taken as the off tint; each mode that
        // is on must differ from it and turning the mode off must restore it.
        ColorFilter off = shuffle.getColorFilter();
        assertEquals(off, repeat.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        // Menu items set a mode directly instead of cycling through the modes as the indicators
        // do.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotEquals(off, repeat.getColorFilter());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(off, repeat.getColorFilter());
    }

    @Test
    public void playerErrorShowsItsMessage() {
        open(null);
        tapRow(1);
        // Raising an unknown error on the last created player makes the service drop its track,
        // and the screen shows a message naming the failed title.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        harness.pump();
        assertFalse(service.hasTrack());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
    }

    @Test
    public void launchIntentAutoPlaysItsTrack() {
        // The AutoPlayTrack extra selects row 2, Tone E; await keeps pumping, for up to ten
        // seconds, until the service is playing.
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        harness.await(() -> service.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItAndPlays() throws Exception {
        // The shipped arrays are saved under the shipped key and file name while the service holds
        // a different playlist, so the play intent has to load the saved one before it can play.
        Playlist saved = new Playlist.PlaylistExpander("Audio458818/playlist_886190_266178_458818", "Audio")
                .withTracks(harness.app, R.array.Audio458818_track_files, R.array.Audio458818_track_titles,
                        R.array.Audio458818_track_descriptions, R.array.Audio458818_track_types).build();
        new Playlist.PlaylistLoader(saved).save(harness.app, "Audio458818_playlist.json");
        AudioService.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").configure(new String[] {"track3.wav"},
                new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build());

        // Built as context item 11 builds its autoplay intent.
        Intent play = new Intent("nl.ixrarix.apps.audio.action.PLAY", null, harness.app, AudioService.class);
        play.putExtra("nl.ixrarix.apps.extra.TRACK_INDEX", 1);
        play.putExtra("nl.ixrarix.apps.extra.PLAYER_TYPE", 0);
        play.putExtra("nl.ixrarix.apps.extra.PLAYLIST_ID", saved.id);
        play.putExtra("nl.ixrarix.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio458818_PlaylistManager.getActionPrefix());
        play.putExtra("nl.ixrarix.apps.extra.TITLE", "Tone C");
        Intent load = Audio458818_PlaylistManager.createLoadIntent(harness.app, "Audio458818_playlist.json");
        // The load intent travels inside the play intent as a PendingIntent, so the service can
        // start the load itself when the named playlist is not the one it holds.
        play.putExtra("nl.ixrarix.apps.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(harness.app, RequestCodeGenerator.next(), load, 0));
        // Sending the PendingIntent queues a started service; await's pumps deliver it and any
        // load it triggers.
        PendingIntent.getService(harness.app, RequestCodeGenerator.next(), play, 0).send();

        harness.await(() -> service.isPlaying());
        assertEquals("Tone C", service.getTitle());
        assertEquals(saved.id, service.getPlaylist().id);
        // Index 1 is the TRACK_INDEX extra the play intent carried.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
