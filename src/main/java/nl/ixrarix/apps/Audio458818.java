/*
 * Runs one audio playlist screen. It shows the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as intents, and mirrors the service's state in the
 * seek bar, time labels, title and buttons. The playlist is either built at once from the
 * Audio458818 resource arrays or, when Playlist.isPrebuilt is true, delivered by
 * Audio458818_PlaylistManager through its static shared playlist slot and a local broadcast, after
 * which syncServicePlaylist hands it to the service. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop unbinds and unregisters them,
 * so service references and broadcasts are live only between those calls. Once the cache service
 * connects or reports its file loaded, CacheSyncTask reconciles cache records with files on disk
 * and with the playing track.
 */
package nl.ixrarix.apps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import nl.ixrarix.apps.CacheItem.CacheState;
import nl.ixrarix.apps.Playlist.AdvanceReason;
import nl.ixrarix.apps.Playlist.PlaylistExpander;
import nl.ixrarix.apps.Playlist.PlaylistSource;
import nl.ixrarix.apps.Playlist.RepeatMode;
import nl.ixrarix.apps.Playlist.ShuffleMode;

/**
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's context-menu
 * and item-click listener; refreshTrackList passes this activity three times when it creates the
 * adapter. Shuffle and repeat modes live in the preferences file from getPrefs, while the list
 * scroll position and the last player state go to the activity's own preferences through
 * savePosition.
 */
public class Audio458818 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Receives the five AudioService actions registered in onStart (state, now-playing text,
     * position, track change and error) and turns them into seek bar, time label, title and button
     * updates. onStop unregisters it and nulls the field, so each start registers a fresh
     * instance.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback of another playlist never moves this screen's seek bar, title or buttons.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("nl.ixrarix.apps.broadcast.STATE_CHANGED".equals(action)) {
                String enumName = intent.getStringExtra("nl.ixrarix.apps.extra.STATE");

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(enumName);

                switch (state) {
                    // A new track is being prepared: the title comes from the service, the buttons
                    // already show pause, any pause blinking stops, and the position is reset to
                    // the start.
                    case Preparing:
                        if (Audio458818.this.audioService != null) {
                            Audio458818.this.setTrackTitle(Audio458818.this
                                    .audioService.getTitle());
                        }
                        Audio458818.this.updatePlayButtons(true);
                        Audio458818.this.showTitleBlink();

                        if (Audio458818.this.seekBar != null) {
                            Audio458818.this.seekBar.setProgress(0);
                        }

                        Audio458818.this.setCurrentTimeText("0:00");

                        break;
                    case Stopped:

                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // the next updateNowPlaying looks the view up again to reset it.
                        if (Audio458818.this.seekBar == null) {
                            Audio458818.this.seekBar = ((SeekBar) Audio458818
                                    .this.findViewById(R.id.seekbar));
                        }

                        if (Audio458818.this.seekBar != null) {
                            Audio458818.this.seekBar.setProgress(0);
                        }

                        Audio458818.this.setCurrentTimeText("0:00");

                        Audio458818.this.updatePlayButtons(false);
                        Audio458818.this.showTitleBlink();

                        // The title is blanked only when it is not already the no_track text, so a
                        // screen that shows "no track" keeps that label after the stop.
                        if ((Audio458818.this.trackTitle != null)
                                && (!Audio458818.this
                                .trackTitle
                                .equals(Audio458818.this
                                        .getString(R.string
                                                .no_track)))) {
                            Audio458818.this.setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // updateNowPlaying sets the seek bar range, the position and both time
                        // labels, and starts the one-second progressUpdater because the service is
                        // now playing.
                        Audio458818.this.updateNowPlaying();

                        Audio458818.this.updatePlayButtons(true);
                        Audio458818.this.showTitleBlink();

                        break;
                    case Paused:
                        // Pausing shows the play button and starts the blink timer, whose Runnable
                        // flips currentTimeView between visible and invisible on each tick until
                        // showTitleBlink stops it.
                        Audio458818.this.updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing, paused or stopped marker
                // in the list follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("nl.ixrarix.apps.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored while seekBar is null, for example between
                // onStop and the next updateNowPlaying; the next full update then sets the
                // position from the service.
                if (Audio458818.this.seekBar != null) {
                    int position = intent
                            .getIntExtra("nl.ixrarix.apps.extra.SEEK_POSITION", 0);

                    Audio458818.this.seekBar.setProgress(position);
                    Audio458818.this.setCurrentTimeText(TimeFormatter.format
                            (position));
                }
            } else if ("nl.ixrarix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                String nowPlayingText = intent.getStringExtra("nl.ixrarix.apps.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track label. A non-empty text is
                // replaced by an empty title while the service is Stopped and the current title is
                // something other than no_track; for example, Stopped with title "Song A" and
                // incoming "Song B" leaves the title empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() ==
                        0)) {
                    nowPlayingText = Audio458818.this.getString(R.string
                            .no_track);
                } else if (Audio458818.this.audioService != null
                        && Audio458818.this.audioService.getPlayerState() ==
                        AudioService.PlayerState.Stopped
                        && Audio458818.this.trackTitle != null
                        && !Audio458818.this.trackTitle.equals(Audio458818.this
                        .getString(R.string.no_track))) {

                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"nl.ixrarix.apps.broadcast.TRACK_CHANGED".equals(action)
                    && "nl.ixrarix.apps.broadcast.ERROR".equals(action)) {
                String errMsg = intent
                        .getStringExtra("nl.ixrarix.apps.extra.ERROR_MESSAGE");

                // A null message leaves the current title as it is.
                if (errMsg != null) {
                    Audio458818.this.setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each LOADED broadcast from the cache service replaces cacheSyncTask with a new task; onStop
     * cancels whichever task the field holds at that moment.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has been loaded, so the items are synced against it now.
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through activity, so it must be set before execute or
            // doInBackground fails on its first access.
            cacheSyncTask.activity = Audio458818.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * playlist and is pushed into the service; a failed load starts an expansion from the resource
     * arrays; a saved playlist needs no action; and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the comparison is against the
                // playlist shown until now; a service holding no playlist counts as the same.
                boolean samePlaylist = (audioService != null) && ((audioService
                        .getPlaylist() == null) || (audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences before the swap and written onto the new
                // playlist, so the user's saved shuffle and repeat choices override whatever the
                // loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static slot rather than in the
                // intent. A null slot skips the whole update, including the save and the
                // now-playing refresh.
                Playlist newPlaylist = Audio458818_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshTrackList so the service's current index is already
                    // mapped into the new playlist when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager, which also places it in
                    // the shared slot again.
                    savePlaylist();

                    // When the service held the old version of this playlist or none at all, it
                    // gets the new object with startIndex 0, so the service and this screen keep
                    // working on the same instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateNowPlaying();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again, because the refresh above may have reset it to visible.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED arrives when that is done.
                expandPlaylist();
            } else if ("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding, and without
                // updateNowPlaying.
                boolean samePlaylist = (audioService != null) && ((audioService
                        .getPlaylist() == null) || (audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio458818_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every expansion result, even when the shared slot turned
                // out to be null.
                stopRefreshSpin();
            } else if (!"nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // ERROR broadcasts carry a PlaylistStatus name; valueOf throws for any name
                    // that is not a constant of that enum.
                    String status = intent.getStringExtra
                            ("nl.ixrarix.apps.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus statusEnum;
                        statusEnum = PlaylistStatus.valueOf(status);
                        switch (statusEnum) {
                            // Only an expansion failure changes the screen, by stopping the
                            // spinner that expandPlaylist started; loading and saving errors leave
                            // everything as it is.
                            case ERROR_EXPANDING:
                                stopRefreshSpin();
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and,
     * when AudioService is bound, with the track it is playing. doInBackground returns a Boolean
     * that is true when at least one record was changed, and onPostExecute redraws the list only
     * in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio458818 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // With no playlist or no cache service the task returns false at once and the list is
            // not redrawn.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean samePlaylist = false;
                boolean sameTrack = false;
                // Both settings are read once per run. With caching disallowed fileFound is always
                // false, so every saved record is unmarked and every DOWNLOADED record is reset to
                // NONE.
                boolean cacheAllowed = CacheSettings.isCacheAllowed();
                boolean autoDownload = CacheSettings.isAutoDownload();

                // Without the audio service only the disk check runs; no record gets a playing,
                // streaming, paused or stopped status in this branch.
                if (activity.audioService == null) {
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before each track, so the cancel(true) in onStop ends
                    // the loop at the next item even if the thread is not interrupted inside a
                    // call.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem
                                        (url);

                                // A record already marked saved is unmarked only when its file is
                                // gone; a saved record whose file exists is left alone and does
                                // not count as a change.
                                if (cacheItem.saved) {
                                    boolean fileFound = (cacheAllowed) && (activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());

                                    if (!fileFound) {
                                        activity.cacheService
                                                .setItemSaved
                                                        (url, false
                                                        );
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheState.DOWNLOADED) {
                                    boolean fileFound = (cacheAllowed) && (activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());

                                    if (fileFound) {
                                        activity.cacheService
                                                .setItemSaved
                                                        (url, true
                                                        );
                                    } else {
                                        activity.cacheService
                                                .setItemStatus
                                                        (url, CacheState.NONE
                                                        );
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service's current item is used only when the service holds this
                    // playlist; for any other playlist AudioItem.none() is used so that no track
                    // here counts as the running one.
                    samePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem runningOrCurrentItem;

                    if (samePlaylist) {
                        runningOrCurrentItem = activity.audioService
                                .getCurrentItem();
                    } else {
                        runningOrCurrentItem = AudioItem.none();
                    }

                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            // sameTrack is worked out before the cache lookup because the status
                            // marking at the end of the loop needs it even for tracks that have no
                            // cache record.
                            sameTrack = item.matches
                                    (runningOrCurrentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem
                                        (url);

                                if (cacheItem.saved) {
                                    boolean fileFound = (cacheAllowed) && (activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());

                                    if (!fileFound) {
                                        activity.cacheService
                                                .setItemSaved
                                                        (url, false
                                                        );
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheState.DOWNLOADED) {
                                    boolean fileFound = (cacheAllowed) && (activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());

                                    if (fileFound) {
                                        activity.cacheService
                                                .setItemSaved
                                                        (url, true
                                                        );
                                    } else {
                                        activity.cacheService
                                                .setItemStatus
                                                        (url, CacheState.NONE
                                                        );
                                    }
                                    result = true;
                                }

                                CacheState state = cacheItem.state;

                                // With auto-download on, tracks still QUEUED start downloading,
                                // but only when cacheable and not live; starting a download does
                                // not set result.
                                if ((autoDownload) && (state == CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.source
                                            .isLive())) {
                                        activity.cacheService.download
                                                (item.url);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    if ((!samePlaylist) || (!sameTrack)) {
                                        activity.cacheService
                                                .setItemStatus
                                                        (url, CacheState.STOPPED
                                                        );
                                        result = true;
                                    }
                                }
                            }

                            // This runs whether or not hasItem was true. The running track gets
                            // STREAMING or PLAYING depending on how the service plays it, or
                            // PAUSED when paused; a stopped service leaves its status as it is.
                            if ((samePlaylist) && (sameTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService
                                                .setItemStatus
                                                        (url, CacheState.STREAMING
                                                        );
                                    } else {
                                        activity.cacheService
                                                .setItemStatus
                                                        (url, CacheState.PLAYING
                                                        );
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setItemStatus
                                                    (url, CacheState.PAUSED
                                                    );
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag reaches onPostExecute, which reads it with booleanValue.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object status) {
            Boolean itemChanged = (Boolean) status;

            // A cancelled task or a run that changed nothing skips the redraw.
            if ((isCancelled()) || (!itemChanged.booleanValue())) {
                return;
            }

            if (activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean startupFlag = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds passes it this
     * activity and the string "none".
     */
    private static AndromoActivity.AdsGate adsGate = new AndromoActivity.AdsGate();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private String trackTitle;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog puts them into the views, and they survive recreation through
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is shown; it is saved
     * as "GettingTrackInfo" so a recreated screen resumes the fetch and skips the playlist cache
     * age in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo clears it once the result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live item's url with this value; when they are equal, onPrepareDialog
     * skips the network fetch and shows the dialog without stream statistics.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isPrebuilt for this screen's arrays. When true, the playlist goes through
     * the manager: loaded in onCreate and onRestart, and saved in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spin is requested before the menu exists; onCreateOptionsMenu replays
     * startRefreshSpin once the refresh item is found. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist can
     * be expanded, and saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener pendingAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet loaded; onCreate fills it from AppUtils.getDefaultColor and it is passed on
     * when building the app title for share text.
     */
    int defaultColor = -1;
    /**
     * The pair carries a ringtone, notification or alarm request (codes 1 to 3) and its track
     * across the write-settings screen and the storage permission prompt; -1 means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors until applyThemeColors, called at the end of onCreate, replaces them from
     * the theme or from applyColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true once the connection callback runs; bindRequested marks a bind
     * already issued. Together they stop onStart and playTrack from binding twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from background task callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int accentColor;
    /**
     * Stores the bound AudioService and reconciles playlists: the service's own playlist object is
     * adopted when it holds this same playlist, and this screen's playlist is handed over when the
     * service has none. Any pending auto-play then runs once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioService = ((AudioService) ((AudioServiceBinder) service).serviceRef
                    .get());
            serviceBound = true;

            updateNowPlaying();
            // A service already paused on this playlist makes the time label blink, just as a
            // Paused broadcast would.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so it is replaced. A different
                // non-empty playlist is left in the service untouched, and this screen then shows
                // as not playing.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the current index and shuffle
                        // order this screen shows are the ones the service plays from.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is played only
                // once; resetting it to -1 keeps a later reconnection from starting it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its old value here; only onDestroy clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            cacheService = ((AudioCacheService) ((AudioServiceBinder) service).serviceRef
                    .get());
            cacheBound = true;

            // The active cache file is switched before the screen's own cache file is loaded, and
            // the sync task started afterwards then checks records that include it.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio458818_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio458818.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache action is dropped because the service it targeted is gone.
            pendingAction = null;
        }
    };
    private boolean cacheBound;
    /**
     * Each tick inverts blinkVisible, so the time label alternates between visible and invisible;
     * showTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and reposts itself only while isPlaying is true, so
     * the chain ends on its own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format
                        (position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Track index to start automatically, read from the launching intent; -1 means none. Both the
     * service connection and refreshTrackList consume it and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("nl.ixrarix.apps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so with preferences available the result comes from
     * there; the playlist, then the service, then SEQUENTIAL are used only when no preferences
     * object is returned. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to this screen's playlist and the service's playlist, updates the shuffle
     * icon, persists the name under PLAYLIST_MODE and shows the optional toast. Switching to
     * SEQUENTIAL only sets the mode; any existing order is not undone here.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When the service's playlist matches this screen's, it is not shuffled again
                // after playlist.shuffle above; a null playlist always lets the service copy
                // shuffle.
                if (playlist != null ? !servicePlaylist.matches
                        (playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text instead of queuing toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only recolors with primaryColor and keeps whatever drawable the button has;
     * SEQUENTIAL and any other mode reset the drawable and use secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R
                .id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources
                            ().getDrawable(R.drawable
                                    .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources
                            ().getDrawable(R.drawable
                                    .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A
     * placeholder playlist with the key, modes and class name goes into the shared slot first; the
     * manager reports back with PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING makes it
     * write Audio458818_playlist.json as well. The refresh spinner runs until that result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("nl.ixrarix.apps.Audio458818.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio458818_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.key = "Audio458818/playlist_886190_266178_458818";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio458818_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458818_track_files);
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458818_track_titles);
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458818_track_descriptions);
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458818_track_types);

        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", "Audio458818_playlist.json");
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist into
     * it afterwards, then restores the scroll position stored by savePosition. When the service is
     * bound it also performs a pending auto-play.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist,
                    R.layout.audio_list_row_audio458818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity's own file, separate from getPrefs; a missing listIndex
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is loading or is paused on another playlist;
            // for example autoPlayTrack 3 with the service paused elsewhere calls playTrack(3).
            // The request is cleared in either case.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isLoading())) {
                    playTrack(autoPlayTrack);
                } else if ((audioService.isPaused()) && (!samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track auto-play there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isLoading())) {
                    playTrack(0);
                } else if ((audioService.isPaused()) && (!samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is pending or shown and otherwise
     * 86400000 ms, which is 24 hours, the value onRestart also uses.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("nl.ixrarix.apps.Audio458818.PlaylistManager.action.LOAD",
                null, this, Audio458818_PlaylistManager.class);

        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", "Audio458818_playlist.json");
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * Any other type throws IllegalArgumentException, which also stops setAsSound.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, item not live,
     * and telephony for the ringtone type. Only then does SetRingtoneService get the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string
                            .unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem != null) {
                // Live streams cannot become a ringtone, notification or alarm sound, so they are
                // refused before the device check.
                if (selectedItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string
                                    .unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    return;
                }
                // The ringtone type alone needs telephony; notification and alarm sounds go ahead
                // on devices without it.
                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string
                            .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();

                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("nl.ixrarix.apps.SetRingtoneService.AUDIO_ITEM", selectedItem);
                // The folder is passed along with the item, which is how onPrepareDialog also
                // locates asset files.
                intent.putExtra("nl.ixrarix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("nl.ixrarix.apps.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string
                        .error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a track through the service. The playlist's current index is set before the lookup,
     * so it changes even when the method returns early because the adapter has no item at that
     * index or the service is not bound. The service gets this screen's playlist with auto-start
     * off, and the play intent carries the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so a screen whose adapter has not been
        // created yet cannot start playback here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        Intent intent = new Intent(this.audioService
                .getPlayAction(), null, this,
                this.audioService.getClass());
        intent.putExtra("nl.ixrarix.apps.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached title view makes the next setTrackTitle look the view up again.
        trackTitleView = null;
        // If no binding is in place yet, the play intent is also used to bind. bindRequested
        // blocks a second bind from onStart.
        if (!this.serviceBound) {
            bindRequested = true;
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. When the
     * service holds a different playlist, it keeps it and nothing is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();

                // The index remapping is skipped when the service holds this screen's playlist as
                // it stands; only the player state copy and the hand-over below run then.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is kept when its item still matches what the
                    // service plays. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by url; for example index -1 in the old list and
                    // the playing url at position 2 of the new list gives setCurrentIndex(2).
                    if ((currentIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist
                            .getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new playlist, leaves the new
                    // playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the service's state lets the list draw the playing or paused marker
                // right after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Same rules as getShuffleMode: the stored REPEAT_MODE name defaults to OFF and is used
     * whenever preferences exist, and valueOf throws for a name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * The service is told through setRepeatMode rather than through its playlist, and the mode is
     * also set on this screen's playlist, shown in the icon and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in secondaryColor; ONE_TRACK and
     * ALL_TRACKS use primaryColor, with ONE_TRACK on its own drawable.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById
                (R.id
                        .indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources
                            ().getDrawable(R.drawable
                                    .ic_repeat_black_24dp));

                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources
                            ().getDrawable(R.drawable
                                    .ic_repeat_one_black_24dp));

                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources
                            ().getDrawable(R.drawable
                                    .ic_repeat_black_24dp));

                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources
                            ().getDrawable(R.drawable
                                    .ic_repeat_black_24dp));

                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; nothing happens if the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String value) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById
                    (R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById
                    (R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    /**
     * Called when an info task finishes, possibly off the main thread, so the dialog work is
     * posted to handler. infoTask and pendingItem are cleared at once; the posted code closes the
     * progress dialog (id 3), fills the trackInfo fields and opens the info dialog (id 2).
     */
    void showTrackInfo(AudioItem pendingItem, StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio458818.this.removeDialog(3);

                    String shoutcastStr = "";
                    // Both a null info and StreamInfo.none() leave the stream text empty, as does
                    // an item that is not live, and onPrepareDialog then hides that section.
                    if ((info != null) && (info != StreamInfo.none())) {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            // A non-empty stream title is added under the item title after a blank
                            // line.
                            Audio458818.this.trackInfoTitle = (pendingItem.title + lineSep + lineSep + info.getTitle
                                    ());
                        } else {
                            Audio458818.this.trackInfoTitle = pendingItem.title;
                        }
                        StringBuilder result = new StringBuilder();
                        // The stream text has one line each for online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        result.append(Audio458818.this
                                .getString(info.online != 0 ? R.string
                                .metadata_status_online : R.string.metadata_status_offline));

                        result.append(lineSep).append
                                (Audio458818.this
                                        .getString(R.string.metadata_current_listeners, Integer
                                                .valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));

                        result.append(lineSep).append
                                (Audio458818.this
                                        .getString(R.string.metadata_peak_listeners, Integer
                                                .valueOf(info.peakListeners)));

                        result.append(lineSep).append
                                (Audio458818.this
                                        .getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));

                        result.append(lineSep).append
                                (Audio458818.this
                                        .getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));

                        shoutcastStr = result.toString();
                    } else {
                        Audio458818.this.trackInfoTitle = pendingItem.title;
                    }
                    // Only live items keep the stream text, so onPrepareDialog hides that section
                    // for files.
                    Audio458818.this.trackInfoShoutcast = (pendingItem.source.isLive()) ? shoutcastStr : "";

                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden whatever the item carries.
                    Audio458818.this.trackInfoArtist = "";
                    Audio458818.this.trackInfoAlbum = "";
                    Audio458818.this.trackInfoYear = "";

                    Audio458818.this.trackInfoDescription = pendingItem.description;

                    // Each new info dialog starts scrolled to the top.
                    Audio458818.this.trackInfoScrollY = 0;
                    Audio458818.this.showingTrackInfo = true;
                    Audio458818.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Clears every track info field, so only the fields set afterwards reach the dialog.
     */
    static void clearTrackInfoState(Audio458818 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
    }

    /**
     * Puts the track info fields into the info dialog's views, once the dialog has been built.
     */
    static void refreshTrackInfoViews(Audio458818 activity) {
        if (activity.trackInfoView == null) {
            return;
        }
        // The two arrays are paired by position, so a new field must be added at the same index in
        // both.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) activity.trackInfoView.findViewById(ids[i]);
            if (view != null) {
                view.setText(texts[i]);
            }
        }
    }

    /**
     * Readies dialog 2 for new content: it opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio458818 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shown as playing only for this screen's playlist. Play and pause are never visible together.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = (isPlaying) && (isPlayingCurrentPlaylist());

        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }

        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Returns false for null, and for a url equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * The central test of whether the service's playlist is this screen's playlist; receivers,
     * buttons, the seek bar and the cache sync all use it to decide whether service state belongs
     * to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult both
     * read the pending fields rather than their own arguments.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // With the permission already held, the action runs at once.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio458818.this.pendingRequestCode = -1;
                        Audio458818.this.pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system permission request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system prompt returns with this request code, and
                                // onRequestPermissionsResult maps codes 1 to 3 to the sound types.
                                ActivityCompat.requestPermissions(Audio458818.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio458818.this.pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio458818.this.pendingRequestCode = -1;
                                Audio458818.this.pendingTrackIndex = -1;

                                break;
                            default:
                                Audio458818.this.pendingRequestCode = -1;
                                Audio458818.this.pendingTrackIndex = -1;
                        }
                    }
                };
                showChoiceDialog(message, clickListener,
                        cancelListener);
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);

            }
        }
        else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types that
            // getSoundTypeName accepts. Any other code only clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why, then opens the system write-settings screen for this package with request code
     * 50. onActivityResult resumes the same request with the storage permission step if the grant
     * was made.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio458818.this.pendingRequestCode = -1;
                Audio458818.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface
                .OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:nl.ixrarix.apps"));

                        Audio458818.this.startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio458818.this.pendingRequestCode = -1;
                        Audio458818.this.pendingTrackIndex = -1;

                        break;
                    default:
                        Audio458818.this.pendingRequestCode = -1;
                        Audio458818.this.pendingTrackIndex = -1;
                }
            }
        };
        showChoiceDialog(message, clickListener,
                cancelListener);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; cancelling by
     * back or an outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE disables the
     * ringtone options.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu already exists, the refresh item's action view expands at once; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;

        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending spin is dropped.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * The shared slot is filled before the intent is sent, because the manager reads the playlist
     * from that slot rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("nl.ixrarix.apps.Audio458818.PlaylistManager.action.SAVE",
                null, this, Audio458818_PlaylistManager.class);

        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", "Audio458818_playlist.json");
        Audio458818_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * The text is stored even when no title view exists, so onSaveInstanceState can save it as
     * StatusText.
     */
    private void setTrackTitle(String title) {
        this.trackTitle = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up again on every call, and
     * without it nothing is updated. For this screen's playlist it sets range, position, times,
     * title and buttons; otherwise it disables the seek bar and shows the no_track state.
     */
    private void updateNowPlaying() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar == null) {
            return;
        }
        if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {
                // The seek bar's range is the track duration, so progress values and seekTo
                // positions share the service's position units.
                this.seekBar.setMax(this.audioService.getDuration());

                // The service title is applied only when no title is shown yet or the no_track
                // label is showing, so error text set by a broadcast is not overwritten here.
                if ((this.trackTitleView == null) || (this.trackTitle == null) || (this.trackTitle.equals(getString(R.string
                        .no_track)))) {
                    setTrackTitle(this.audioService.getTitle());
                }

                int position = this.audioService.getPosition();
                String timeTextStr;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeTextStr = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeTextStr = "0:00";
                }
                setCurrentTimeText(timeTextStr);

                int duration = this.audioService.getDuration();
                timeTextStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                setTotalTimeText(timeTextStr);

                // Every call while playing posts progressUpdater again, which then keeps itself
                // going once a second.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on each call. Only touch changes seek, and only when the
            // service plays this playlist; the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if ((!fromTouch) || (audioService == null)) {
                        return;
                    }
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            showTitleBlink();

            // The list is redrawn so no row keeps a playing marker for a playlist the service is
            // not on.
            RecyclerView.Adapter adapter = this.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because the label to make visible is
     * not known before that.
     */
    private void showTitleBlink() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A buttonsColor of -1 takes the primary text color of the toolbar_theme; if that attribute is
     * missing, primaryColor keeps its previous value. The secondary color comes from the same
     * theme's secondary text color, falling back to primary. Shuffle and repeat get the secondary
     * color here, and their update methods later recolor them by mode.
     */
    private void applyThemeColors(int buttonsColor) {
        if (buttonsColor == -1) {
            int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                buttonsColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapTheme(this, themeResId));
                primaryColor = buttonsColor;
            }
        } else {
            primaryColor = buttonsColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int playerColor, int buttonsColor) {
        // A playerColor of -1 leaves the control bar's background as it is; the buttons are
        // recolored in either case.
        if (playerColor != -1) {
            accentColor = playerColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(buttonsColor);
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu menu, int index) {
        AudioItem selItem = null;
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            selItem = this.playlist.getItem(index);

            if (selItem != null) {
                menu.setHeaderTitle(selItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R
                .array.activity_000_classes);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Audio458818_activity_title);
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes, such as a missing adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

    }

    @Override
    protected final boolean shouldShowAds() {
        return adsGate.check(this, "none");
    }

    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adContainer = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdHelper.attachTo(this, adContainer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen from requestSettingsPermission. With the
        // grant, the pending sound request moves on to the storage permission step; without it,
        // the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play hands this screen's playlist to the service and starts its current index, or 0
        // without a playlist, so pressing play always takes over the service for this playlist.
        if (viewId == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(this.audioService
                    .getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("nl.ixrarix.apps.extra.TRACK_INDEX", this.playlist != null ?

                    this.playlist.getCurrentIndex() : 0);
            intent.putExtra("nl.ixrarix.apps.extra.PLAYER_TYPE", 0);

            startService(intent);


        } else if (viewId == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            Intent intent = new Intent(this.audioService.getPauseAction(), null,
                    this, this.audioService
                    .getClass());

            startService(intent);
        } else if (viewId == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            Intent intent = new Intent(this.audioService.getStopAction(), null,
                    this, this.audioService
                    .getClass());

            startService(intent);
        } else if ((viewId == R.id.prev)) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // they move the playlist's own current index and redraw the list without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getPrevAction(),
                        null, this,
                        this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.rewind();
                    RecyclerView.Adapter adapter = this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if ((viewId == R.id.next)) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(),
                        null, this,
                        this.audioService.getClass());

                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if ((viewId == R.id.indicator_shuffle)) {
            // Anything other than SEQUENTIAL turns shuffle off, so the button toggles between the
            // two modes.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if ((viewId == R.id.indicator_repeat)) {
            RepeatMode mode = getRepeatMode();

            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // for the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action; an id of -1 belongs to
        // a menu item that is not a track action and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1:
                // Settings access is sought before the storage permission because both are needed;
                // either path ends in setAsSound once both are granted.
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }

                    return true;
                }

                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }

                    return true;
                }

                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }

                    return true;
                }

                break;
            case 4:
                if (this.shareMenuEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            String itemDescription = describeItem(selectedItem);

                            // An empty description falls back to "listening to" plus the app
                            // title.
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to,
                                        AppUtils.getAppTitle(this, defaultColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", itemDescription);
                        } else {
                            Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        this.pendingItem = selectedItem;
                        // Showing dialog 3 makes onPrepareDialog start the info fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }

                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    // Downloads with auto-play apply only to cacheable, non-live items; other
                    // items fall through and the event still counts as handled.
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.source.isLive())) {
                        // The play and load PendingIntents each take a new request code. Intents
                        // are matched without their extras, so a reused code could hand back an
                        // earlier PendingIntent carrying another track's index.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("nl.ixrarix.apps.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("nl.ixrarix.apps.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("nl.ixrarix.apps.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("nl.ixrarix.apps.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("nl.ixrarix.apps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio458818_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("nl.ixrarix.apps.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio458818_PlaylistManager.createLoadIntent(this,
                                "Audio458818_playlist.json");
                        playIntent.putExtra("nl.ixrarix.apps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // The cache service fires this PendingIntent to start AudioService on the
                        // track once the download allows it; without a bound cache service the
                        // same PendingIntent travels in a DOWNLOAD intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.download(selectedItem.url, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("nl.ixrarix.apps.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY", true);
                            intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }


                        return true;
                    }
                }

                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.source.isLive())) {
                        if (this.cacheService != null) {
                            // A plain download with no auto-play; when the cache service is not
                            // bound, the same request goes out as an intent.
                            this.cacheService.download(selectedItem.url);
                            return true;
                        }
                        intent = new Intent("nl.ixrarix.apps.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;
            case 13:
                // Cancelling needs the bound cache service; without it the event is still
                // consumed.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }

                break;
            case 14:
            case 15:
                playTrack(trackIndex);


                return true;
            case 16:
                // Pause and stop apply only when the chosen row is the active track of the
                // playlist the service holds.
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isActiveIndex(trackIndex))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService
                            .getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isActiveIndex(trackIndex))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService
                            .getStopAction(), null, this,
                            this.audioService.getClass());

                    startService(intent);

                    return true;
                }

                break;
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    // For the active track the player seeks to the start and the saved cache
                    // progress is reset; for any other track only the cache progress is reset,
                    // which needs the cache service.
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            && (this.playlist.isActiveIndex(trackIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(selectedItem.url);

                            return true;
                        }
                        intent = new Intent("nl.ixrarix.apps.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", selectedItem.url);
                        startService(intent);

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Known groups that did nothing still end here and report the event as handled.
        return true;
    }

    /**
     * Builds share text. A title gains a parenthesised list of the non-empty artist, album and
     * year, separated by commas; for example title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". Items with now-playing data add their url after a space. Without a title
     * the url alone is used, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasNowPlaying()) {
                    String url = item.url;
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    desc = title + url;
                } else {
                    desc = title;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    desc = item.url;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);

        return desc;
    }

    /**
     * The controls are inflated from the stub before the buttons are looked up, because the
     * buttons live in that layout. setInflatedId(View.NO_ID) keeps the inflated layout's own id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio458818_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the info dialog state, the title, the spinner flags and whether the playlist
        // can be expanded; the restored pending item also forces a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            this.pendingItem = ((AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo"));
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt
                    ("TrackInfoScrollY", 0);

            this.trackTitle = savedInstanceState
                    .getString("StatusText");

            if (this.trackTitle != null) {
                setTrackTitle(this.trackTitle);
            }
            this.refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can name a track to start; the service connection or
            // refreshTrackList plays it once the service and playlist are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist. Only a first creation computes playlistExpandable
        // here, since a recreation restored it.
        if (Audio458818_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isPrebuilt(this, R.array
                        .Audio458818_track_types, R.array.Audio458818_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio458818_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            this.playlistExpandable = Playlist.isPrebuilt(this, R.array
                    .Audio458818_track_types, R.array.Audio458818_track_files);
            // A prebuilt playlist is loaded through the manager; otherwise the playlist is built
            // at once from the resource arrays and shown without waiting for any broadcast.
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // The cache age is 0 while track info is being fetched or shown, and otherwise
                // 86400000 ms, which is 24 hours.
                long maxCacheTime = gettingTrackInfo ? 0L : (this.showingTrackInfo) ? 0L : 86400000L;

                requestPlaylistLoad(maxCacheTime);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio458818/playlist_886190_266178_458818";

                PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio458818_track_files, R.array.Audio458818_track_titles, R.array.Audio458818_track_descriptions, R.array.Audio458818_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                this.playlist = trackExpander.build();
                refreshTrackList();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.attachTo(this, adContainer);

        // "window" is the WINDOW_SERVICE name; the rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();

        }
        // -1 means no explicit button color, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog innerResult = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                alertBuilder.setView(this.trackInfoView);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the sheet.
                        showingTrackInfo = false;
                    }
                };
                alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                alertBuilder.setOnCancelListener(cancelListener);

                innerResult = alertBuilder.create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds it again; with no task running, cancel just closes
                        // it.
                        if (Audio458818.this.infoTask != null) {
                            Audio458818.this.infoTask.cancel(true);

                            Audio458818.this.infoTask = null;
                            Audio458818.this.pendingItem = null;
                            Audio458818.this.removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                innerResult = progressDialog;
        }

        if (innerResult == null) {
            innerResult = super.onCreateDialog(id);
        }
        return innerResult;
    }

    /**
     * The share item is forced into the action bar when sharing is on, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareActionMenuItem = menu.findItem(R
                    .id.share);
            if (shareActionMenuItem != null) {
                shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionMenuItem.setIcon(R.drawable
                        .ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping a reference lets
        // startRefreshSpin drive it, and a spin requested earlier is replayed now.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu's result comes from the superclass's buildOptionsMenu, which receives the
        // inflater and the menu.
        return super.buildOptionsMenu(inflater, menu);
    }

    /**
     * The service reference is dropped and the blink timer stopped here; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        this.blinker.stop();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle items do not set handled, so they also reach the superclass and the return value
        // is whatever it returns; the repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                break;
            case R.id.stop:
                handled = true;

                if (this.audioService == null) {
                    break;
                }
                Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService
                        .getClass());

                startService(intent);

                break;
            case R.id.refresh:
                handled = true;

                // The scroll position is saved before the expansion replaces the list, and
                // refreshTrackList restores it afterwards.
                savePosition();
                expandPlaylist();


                break;
            case R.id.share:
                handled = true;

                String shareText = "";
                // With a loaded track the share text uses the service's title, plus the url for
                // items with now-playing data; otherwise it describes this playlist's current
                // item, and the app title is the last fallback.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String nowPlaying = this.audioService.getTitle();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying
                            .equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasNowPlaying())) {
                        String url = currentItem.url;
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + url;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, this.defaultColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(shareIntent);

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;

                    setRepeatMode(RepeatMode.OFF, null);
                }

                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;

                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }

                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;

                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }

                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position and player state survive even when the screen
        // is not stopped.
        savePosition();

        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the sheet is not meant to be showing or its view has not been
            // built.
            if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
                return;
            }
            TextView titleTextView = (TextView) this.trackInfoView
                    .findViewById(R.id.title_text);
            if (titleTextView != null) {
                String nowPlayingTitle = null;
                if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                    nowPlayingTitle = this.trackInfoTitle;
                }
                if (nowPlayingTitle == null) {
                    nowPlayingTitle = getString(R.string.track_has_no_title);
                }

                titleTextView.setText(nowPlayingTitle);
            }
            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);

            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView
                    .findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);

                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);

            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView
                    .findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);

                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);

            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView
                    .findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);

                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);

            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.description_heading);

            View line = this.trackInfoView.findViewById(R.id.description_line);
            TextView textview = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(this.trackInfoDescription);
                    textview.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted Runnable, after the new text has
                    // been laid out; it is restored only when a description is shown.
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            }

        } else if (id == 3) {
            final AudioItem selectedItem = this.pendingItem;

            if (selectedItem != null) {
                // Live items use the stream fetch unless their url equals lastBadHtml, in which
                // case the sheet opens at once with no statistics.
                if (selectedItem.source.isLive()) {
                    if (isNewHtml(selectedItem.url)) {
                        this.pendingItem = selectedItem;

                        TrackInfoTaskListener taskListener = new TrackInfoTaskListener() {
                            @Override
                            public final void onTrackInfoTaskComplete(TrackInfoTask task, StreamInfo streamInfo) {
                                showTrackInfo(selectedItem, streamInfo);
                            }
                        };
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(taskListener);
                        this.infoTask = fetchTask;

                        fetchTask.execute(new String[]{selectedItem.url});

                    } else {
                        showTrackInfo(selectedItem, StreamInfo.none());
                    }
                } else {
                    this.pendingItem = selectedItem;

                    TrackInfoTaskListener taskListener = new TrackInfoTaskListener() {
                        @Override
                        public final void onTrackInfoTaskComplete(TrackInfoTask task, StreamInfo streamInfo) {
                            showTrackInfo(selectedItem, streamInfo);
                        }
                    };
                    // Assets are read locally; the playlist folder is prefixed when it is not
                    // empty, so folder "audio" and url "a.mp3" open "audio/a.mp3". Other non-live
                    // items use RemoteTrackInfoTask.
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        this.infoTask = assetTask;
                        try {
                            String assetFile = selectedItem.url;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals
                                    (folder))) {
                                assetFile = folder + "/" + assetFile;

                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFile);

                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler == null) {
                                return;
                            }
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio458818.this.removeDialog(3);
                                    showTrackInfo(selectedItem, StreamInfo.none());
                                }
                            });
                            return;
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskListener);

                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{selectedItem.url});
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio458818.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id
                .shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // The checked entries follow the stored modes each time the menu opens, including
                // changes made with the on-screen buttons.
                int menuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(menuItemId);

                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;

                // OFF and any unknown mode check the repeat-off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;

                        break;
                    default:
                        break;
                }

                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeMenuItemId);

                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the prompt is interrupted, counts as
                // denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, whether granted, denied or with an
        // unknown code.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: an EXPANDED status triggers another
        // expansion, and a SAVED status triggers a load accepting a file up to 24 hours old; other
        // statuses send nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio458818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while the sheet is showing; otherwise the
        // last stored value is not written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The title is saved as StatusText and reapplied early in onCreate.
        outState.putString("StatusText", this.trackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // The audio service is bound only once per start, even if playTrack has already issued a
        // bind.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("nl.ixrarix.apps.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("nl.ixrarix.apps.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        // Unbound in onStop, whether or not it has connected by then.
        bindService(new Intent("nl.ixrarix.apps.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Each receiver field is null after onStop, so every start registers new receivers, and
        // the null checks keep a second registration from happening within one start.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixrarix.apps.broadcast.STATE_CHANGED");

            intentFilter.addAction("nl.ixrarix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("nl.ixrarix.apps.broadcast.POSITION_CHANGED");

            intentFilter.addAction("nl.ixrarix.apps.broadcast.TRACK_CHANGED");

            intentFilter.addAction("nl.ixrarix.apps.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixrarix.apps.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("nl.ixrarix.apps.SetRingtoneService.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);

            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixrarix.apps.AudioCache.broadcast.LOADED");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        // Runs last so the player bar reflects the current state even before the service connects;
        // the connection callback updates it again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is busy saving or expanding it.
        if (this.playlistExpandable) {
            if (!Audio458818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync stops it at the next track check; a result that still arrives is
        // ignored by onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onStart bound the cache service, whether or not it has connected since.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);

            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);

            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);

            this.cacheReceiver = null;
        }

        // The views are dropped so later lookups reach the current layout after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is stopped on every stop, and onRestart or onCreate starts it again when
        // needed.
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row for refreshTrackList, with the playlist's player state
     * and current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, and that is stored as 0.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == -1) {
            firstItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstItem);
                if (playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
}
