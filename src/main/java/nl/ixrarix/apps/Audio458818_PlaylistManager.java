/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, handling
 * the LOAD, EXPAND and SAVE actions in onHandleIntent and reporting each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report progress to other components through any
 * ContextWrapper. A loaded or expanded playlist goes into the static sharedPlaylist and is handed
 * to AudioService. EXPAND and SAVE operate on whatever sharedPlaylist holds, so a LOAD or
 * setSharedPlaylist must come first. A CANCEL action is handled in onStartCommand on the main
 * thread: it raises the cancelled flag and cancels the current loader and expander.
 */
package nl.ixrarix.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458818_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
    * volatile makes the write visible across them.
    */
   private volatile boolean cancelled;
   /**
    * Replaced by each EXPAND and kept afterwards, so onStartCommand and onDestroy can cancel the
    * latest expander.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Replaced by each load and each save; onDestroy reads it together with status to decide
    * whether to cancel.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Static, so it outlives a single intent and service instance in the process; EXPAND and SAVE
    * read it, and successful LOAD and EXPAND replace it.
    */
   private static Playlist sharedPlaylist = null;
   /**
    * Mirrored into shared preferences by setStatus; broadcastError sends its name so receivers can
    * tell which step failed.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio458818_PlaylistManager() {
      super("Audio458818_PlaylistManager");
   }

   /**
    * Passes a max age of 0, which turns off the age check in loadPlaylist; without this extra,
    * onHandleIntent falls back to 86400000 ms, one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("nl.ixrarix.apps.Audio458818.PlaylistManager.action.LOAD", null, context, Audio458818_PlaylistManager.class);
      intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public static String getActionPrefix() {
      return "nl.ixrarix.apps.Audio458818.PlaylistManager.";
   }

   /**
    * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled
    * or reported as an error, with the status set to say which.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist result = null;
      if(this.loader != null) {
         done: {
            try {
               // Taken before load, so the time spent loading is not counted toward the playlist's
               // age.
               long now = System.currentTimeMillis();
               this.loader.load(this, filename);
               if(!this.loader.isCancelled() && !this.loader.hasError()) {
                  // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                  // age 90000000 exceeds the limit and the result is STALE; a future timestamp
                  // gives a negative age and is also STALE; with maxAgeMillis 0 any age is
                  // accepted.
                  long age = now - this.loader.timestamp;
                  // A positive maximum age rejects playlists that are too old or dated in the future
                  if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                     this.setStatus(PlaylistStatus.STALE);
                     result = null;
                     break done;
                  }

                  Playlist playlist = this.loader.parse(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService receives the playlist here, before the caller's cancellation
                  // check, whereas sharedPlaylist is only set by onHandleIntent after that check.
                  AudioService.setPlaylist(playlist);
                  result = playlist;
                  break done;
               }
            } catch (FileNotFoundException e) {
               this.setStatus(PlaylistStatus.NOT_FOUND);
               break done;
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               break done;
            }

            // Reached when the loader reports cancellation or an error; the method returns null
            // and the status is left as LOADING.
            result = null;
         }
      }

      return result;
   }

   /**
    * Reads the persisted status rather than the field, so it works from any component without a
    * service instance; Enum.valueOf throws IllegalArgumentException if the stored string names no
    * constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("nl.ixrarix.apps.Audio458818.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   /**
    * The field is updated first, then commit writes synchronously, so a getStatus call made after
    * this returns sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("nl.ixrarix.apps.Audio458818.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Like isExpanding, this checks the persisted status, so it reflects the last setStatus of any
    * instance of this service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here because every broadcast method needs it; broadcasts stay inside the app
      // process.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in SAVING state is left untouched; otherwise a running or pending loader gets
      // cancel mode CANCEL.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isFinished())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("nl.ixrarix.apps.Audio458818.PlaylistManager.action.LOAD".equals(action)) {
            // Set before validating the filename, so observers see LOADING even when the request
            // then fails.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("nl.ixrarix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Any cancellation signal from the service, loader or expander turns the outcome
               // into CANCELLED_LOADING, even if a playlist was parsed.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory("android.intent.category.DEFAULT");
                        // sharedPlaylist is replaced only after the cancellation check, so a
                        // cancelled load leaves the previous playlist in place.
                        sharedPlaylist = playlist;
                        loaded.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("nl.ixrarix.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                     }

                     return;
                  }

                  // Reached when loadPlaylist returned null; the STATUS extra carries STALE,
                  // NOT_FOUND, ERROR_LOADING or the unchanged LOADING.
                  Intent notLoaded = new Intent();
                  notLoaded.setAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoaded.addCategory("android.intent.category.DEFAULT");
                  notLoaded.putExtra("nl.ixrarix.apps.PlaylistManager.extra.STATUS", this.status.name());
                  notLoaded.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoaded);
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // An empty or missing filename fails at once without touching the loader.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            if("nl.ixrarix.apps.Audio458818.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // A local snapshot, so a concurrent setSharedPlaylist cannot swap the playlist in
               // the middle of expansion.
               Playlist current = sharedPlaylist;
               if(current != null) {
                  String playlistId = current.id;
                  Playlist expanded = null;
                  // Each resource id defaults to 0 when its extra is absent.
                  int filesResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("nl.ixrarix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String filename = intent.getStringExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding;
                  // A null filename passes the empty-string test, so a save request then reaches
                  // savePlaylist and ends in ERROR_SAVING.
                  if(!"".equals(filename) && intent.getBooleanExtra("nl.ixrarix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  } else {
                     saveAfterExpanding = false;
                  }

                  // Catches a cancellation that arrived before expansion started; nothing is
                  // built.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, current.id);
                     return;
                  } else if(current != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           // The expanded playlist keeps the metadata of the current one
                           this.expander.description = current.description;
                           this.expander.category = current.category;
                           this.expander.author = current.author;
                           this.expander.version = current.version;
                           expanded = this.expander.configure(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // A cancelled expander outranks any playlist it built, which is discarded.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // Both AudioService and sharedPlaylist receive the expanded playlist, so a
                     // later SAVE writes the expanded version.
                     AudioService.setExpandedPlaylist(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        sharedPlaylist = expanded;
                        expandedIntent.putExtra("nl.ixrarix.apps.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }

               } else {
                  // With no shared playlist there is nothing to expand; the error carries neither
                  // filename nor id.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if("nl.ixrarix.apps.Audio458818.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               Playlist playlist = sharedPlaylist;
               String filename = intent.getStringExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME");
               // savePlaylist sets ERROR_SAVING when sharedPlaylist is null or the filename is
               // empty.
               this.savePlaylist(playlist, filename);
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // even while onHandleIntent is busy; the queued CANCEL then matches no branch there.
      if(intent != null && "nl.ixrarix.apps.Audio458818.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Wraps the playlist in a new loader to write it; success sets SAVED and broadcasts the
    * filename, while an IOException sets ERROR_SAVING and sends an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing the loader field lets onDestroy see this save through the SAVING status and
         // leave it uncancelled.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("nl.ixrarix.apps.Audio458818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory("android.intent.category.DEFAULT");
            saved.putExtra("nl.ixrarix.apps.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(saved);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Reached only after an IOException, since the success path returns.
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }
}
