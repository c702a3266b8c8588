/*
 * An IntentService that loads, expands and saves playlists on its worker thread when it receives
 * LOAD, EXPAND and SAVE action intents, and reports each outcome as a local broadcast. Every
 * status change is stored both in a field and in private shared preferences under "STATUS", so
 * other components can check progress through the static readStatus helpers without binding. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so those
 * actions depend on an earlier LOAD or setCurrentPlaylist call. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flags the running loader and expander that the worker
 * checks after each step.
 */
package nl.ixrarix.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458820_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; the same holds for the loader, expander and status fields.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance, since an IntentService stops
     * itself once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio458820_PlaylistManager() {
        super("Audio458820_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the preferences keep whatever status an
        // earlier instance wrote until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so playlists loaded this way
     * are never reported STALE. Actions use the longer prefix, while extras use the shorter
     * "nl.ixrarix.apps.PlaylistManager" prefix; receivers must read the same keys.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("nl.ixrarix.apps.Audio458820.PlaylistManager.action.LOAD", null, context, Audio458820_PlaylistManager.class);
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the longer prefix used by actions and broadcasts, not the shorter prefix used by the
     * extra keys.
     */
    public static String getPrefix() {
        return "nl.ixrarix.apps.Audio458820.PlaylistManager.";
    }

    /**
     * Returns the parsed playlist and sets FRESH, or returns null. On cancellation or a loader
     * error it returns null without changing status, so LOADING from onHandleIntent remains.
     * Example: with the default maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
     * which exceeds the limit, so the status becomes STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before opening, so the time spent in load() is not counted
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // onHandleIntent tells a cancellation apart from an error by asking
                // loader.isCancelled() again afterwards.
                if (this.loader.isCancelled() || this.loader.hasError()) {
                    return null;
                }
                final long age = now - this.loader.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.parse(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation, so a cancel that lands after parsing leaves it set in AudioService
                // but not in currentPlaylist.
                AudioService.setPlaylist(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("nl.ixrarix.apps.Audio458820.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling
     * this. Filename and playlist id are added only when non-null, and receivers must handle
     * either one missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("nl.ixrarix.apps.Audio458820.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio458820_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING without touching
     * the loader. Otherwise the result is either SAVED with a PLAYLIST_SAVED broadcast or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from a load. Because the status is SAVING, onDestroy will
        // not cancel it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("nl.ixrarix.apps.Audio458820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            // The early return keeps a successful save from falling through to the error path
            // below.
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored value is updated before any
     * broadcast that follows it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences("nl.ixrarix.apps.Audio458820.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio458820_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than a live instance, so they report the last
     * status written even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager is created here, before any intent is handled, and every broadcast in
     * this class goes through it.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING so a save already underway is not interrupted;
     * otherwise a running or pending loader and expander are both cancelled.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time, and intents with other
     * actions are ignored.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist expanded = null;
            if ("nl.ixrarix.apps.Audio458820.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age defaults to one day (86400000 ms);
                // createLoadIntent passes 0 to turn the check off.
                final long maxAge = intent.getLongExtra("nl.ixrarix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist loaded = this.loadPlaylist(filename, maxAge);
                // The expander check also covers an expander left by an earlier EXPAND in the same
                // service instance.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("nl.ixrarix.apps.Audio458820.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only after a successful, uncancelled load.
                        Audio458820_PlaylistManager.currentPlaylist = loaded;
                        loadedIntent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader reported an error without throwing.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("nl.ixrarix.apps.Audio458820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            } else if ("nl.ixrarix.apps.Audio458820.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field keeps a concurrent setCurrentPlaylist from
                // changing the playlist partway through expansion.
                final Playlist currentPlaylist = Audio458820_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // All four resource ids default to 0 when missing, so callers must supply every
                // one of them for getStringArray to find the arrays.
                final int filesResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME");
                // Saving follows only if SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a null filename still passes this test, and savePlaylist then rejects it
                // with ERROR_SAVING.
                final boolean emptyFilename = "".equals(filename);
                final boolean saveRequested = intent.getBooleanExtra("nl.ixrarix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                boolean saveAfterExpanding = false;
                if (!emptyFilename && saveRequested) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies id, title and metadata from the current
                            // playlist, while the four string arrays supply the tracks.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = currentPlaylist.description;
                                this.expander.author = currentPlaylist.author;
                                this.expander.category = currentPlaylist.category;
                                this.expander.version = currentPlaylist.version;
                                expanded = this.expander.configure(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // This is checked after build, so a cancel during expansion discards the result
                // and reports CANCELLED_EXPANDING with the original playlist id.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces currentPlaylist, so a later SAVE writes the
                    // expanded version.
                    AudioService.setExpandedPlaylist(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("nl.ixrarix.apps.Audio458820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio458820_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if ("nl.ixrarix.apps.Audio458820.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again after checking its inputs; a null current
                // playlist or missing filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio458820_PlaylistManager.currentPlaylist, intent.getStringExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
     * a loader or expander the worker is still running. The cancelled flag stays set for the rest
     * of this instance.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("nl.ixrarix.apps.Audio458820.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation unless a save is
                // underway.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
