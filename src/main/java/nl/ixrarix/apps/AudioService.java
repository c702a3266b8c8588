package nl.ixrarix.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import nl.ixrarix.apps.Playlist.AdvanceReason;
import nl.ixrarix.apps.Playlist.RepeatMode;
import nl.ixrarix.apps.Playlist.ShuffleMode;

/**
 * Plays the items of one playlist with MediaPlayer: assets from the playlist's folder, remote
 * files and live streams. The playlist is static, because the playlist managers hand loaded
 * playlists over from their worker threads while no service may be running. Every state change
 * and track change goes out as a local broadcast.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static volatile Playlist playlist;
    /**
     * The running service, or null; setPlaylist uses it to start a playback that waits for a
     * playlist.
     */
    private static volatile AudioService instance;

    /**
     * The index a PLAY request that waits for its playlist starts at.
     */
    public int startIndex;
    private volatile boolean autoStart;
    private volatile String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;

    /**
     * Stores the playlist. When the running service waits for this playlist (a PLAY request named
     * its id and asked for auto-start), the waiting request is played on the main thread.
     */
    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;

        final AudioService service = instance;
        if ((service == null) || (newPlaylist == null)) {
            return;
        }
        newPlaylist.playerState = service.state;
        String waitingId = service.pendingPlaylistId;
        if ((service.autoStart) && (waitingId != null) && (waitingId.equals(newPlaylist.id))) {
            service.pendingPlaylistId = null;
            service.autoStart = false;
            final int index = service.startIndex;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    if (instance == service) {
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * An expanded playlist is taken only when the service holds none; it never starts playback.
     */
    public static void setExpandedPlaylist(Playlist newPlaylist) {
        if (playlist == null) {
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The item last handed to the player, which stays the same when the playlist is swapped; null
     * before the first track.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        if ((currentItem == null) || (currentItem.title == null)) {
            return "";
        }
        return currentItem.title;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isLoading() {
        return state == PlayerState.Preparing;
    }

    public boolean isStreaming() {
        return (currentItem != null) && (currentItem.source.isLive());
    }

    /**
     * True while a player holds a track: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    /**
     * -1 when unknown: no player, or the track is still preparing.
     */
    public int getPosition() {
        if ((player == null) || (state == PlayerState.Preparing)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /**
     * -1 when unknown: no player, or the track is still preparing.
     */
    public int getDuration() {
        if ((player == null) || (state == PlayerState.Preparing)) {
            return -1;
        }
        return player.getDuration();
    }

    /**
     * Seeks the prepared track and broadcasts the new position.
     */
    public void seekTo(int position) {
        if ((player == null) || (state == PlayerState.Preparing)) {
            return;
        }
        player.seekTo(position);

        Intent intent = new Intent("nl.ixrarix.apps.broadcast.POSITION_CHANGED");
        intent.putExtra("nl.ixrarix.apps.extra.SEEK_POSITION", position);
        sendLocalBroadcast(intent);
    }

    public ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = mode;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return "nl.ixrarix.apps.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "nl.ixrarix.apps.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "nl.ixrarix.apps.audio.action.STOP";
    }

    public String getNextAction() {
        return "nl.ixrarix.apps.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "nl.ixrarix.apps.audio.action.PREV";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        state = PlayerState.Stopped;
        Playlist current = playlist;
        if (current != null) {
            current.playerState = state;
        }

        super.onDestroy();
    }

    /**
     * START only starts the service. PLAY plays TRACK_INDEX (-1: the current track); a PLAY naming
     * a playlist the service lacks sends the PLAYLIST_LOAD_INTENT and waits for setPlaylist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if ("nl.ixrarix.apps.audio.action.PLAY".equals(action)) {
            int index = intent.getIntExtra("nl.ixrarix.apps.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("nl.ixrarix.apps.extra.PLAYLIST_ID");
            Playlist current = playlist;

            if ((playlistId != null) && ((current == null) || (!playlistId.equals(current.id)))) {
                startIndex = index;
                autoStart = true;
                pendingPlaylistId = playlistId;

                PendingIntent loadIntent = intent.getParcelableExtra("nl.ixrarix.apps.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            } else {
                // A newer PLAY replaces one that still waits for its playlist.
                pendingPlaylistId = null;
                play(index);
            }
        } else if ("nl.ixrarix.apps.audio.action.PAUSE".equals(action)) {
            if ((player != null) && (state == PlayerState.Playing)) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if ("nl.ixrarix.apps.audio.action.STOP".equals(action)) {
            stopPlayer();
        } else if ("nl.ixrarix.apps.audio.action.NEXT".equals(action)) {
            Playlist current = playlist;
            if ((current != null) && (current.advance(AdvanceReason.MANUAL))) {
                startItem(current.getCurrentItem());
            }
        } else if ("nl.ixrarix.apps.audio.action.PREV".equals(action)) {
            Playlist current = playlist;
            if ((current != null) && (current.rewind())) {
                startItem(current.getCurrentItem());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * A negative index means the playlist's current track, or the first one. PLAY on the paused
     * current track resumes it; anything else starts the track from the beginning.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        if (index < 0) {
            index = current.getCurrentIndex() >= 0 ? current.getCurrentIndex() : 0;
        }
        AudioItem item = current.getItem(index);
        if (item == null) {
            return;
        }
        if ((player != null) && (state == PlayerState.Paused)
                && (index == current.getCurrentIndex()) && (AudioItem.isSameTrack(item, currentItem))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        current.setCurrentIndex(index);
        startItem(item);
    }

    /**
     * Hands the item to a new player and prepares it asynchronously. Preparing is broadcast
     * first, then the new title.
     */
    private void startItem(final AudioItem item) {
        if (item == null) {
            return;
        }
        releasePlayer();

        currentItem = item;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                Playlist current = playlist;
                if ((current != null) && (current.advance(AdvanceReason.TRACK_FINISHED))) {
                    startItem(current.getCurrentItem());
                } else {
                    stopPlayer();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    failPlaying(item);
                }
                return true;
            }
        });

        setState(PlayerState.Preparing);

        sendLocalBroadcast(new Intent("nl.ixrarix.apps.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("nl.ixrarix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("nl.ixrarix.apps.extra.NOW_PLAYING_TEXT", getTitle());
        sendLocalBroadcast(textIntent);

        try {
            if (item.isAsset()) {
                String assetFile = item.url;
                Playlist current = playlist;
                String folder = current != null ? current.folder : null;
                if ((folder != null) && (!"".equals(folder))) {
                    assetFile = folder + "/" + assetFile;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(item.url);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            failPlaying(item);
        }
    }

    /**
     * Stops first, so the screen's Stopped handling does not blank the error text that follows.
     */
    private void failPlaying(AudioItem item) {
        stopPlayer();

        Intent intent = new Intent("nl.ixrarix.apps.broadcast.ERROR");
        intent.putExtra("nl.ixrarix.apps.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, item.title));
        sendLocalBroadcast(intent);
    }

    private void stopPlayer() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            old.release();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            current.playerState = newState;
        }

        Intent intent = new Intent("nl.ixrarix.apps.broadcast.STATE_CHANGED");
        intent.putExtra("nl.ixrarix.apps.extra.STATE", newState.name());
        intent.putExtra("nl.ixrarix.apps.extra.PLAYER_TYPE", 0);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
