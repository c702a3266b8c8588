/*
 * Keeps one in-memory AudioCacheMap for the current cache file, queues audio downloads to
 * FileDownloader and tracks them until they end. Results come back from the downloader, saver,
 * loader and updater services as local broadcasts, and the service passes them on as its own
 * AudioCache broadcasts. A static registry maps file names to cache maps, so a map can be handed
 * to another component by name alone. activeDownloads keeps the service in the foreground while
 * downloads run; when it reaches zero the cache is saved if it changed. Switching files saves the
 * current file before the next one is loaded, and a queued pendingFile loads only after the
 * running save ends.
 */
package nl.ixrarix.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map in use is swapped by switchCache and by merge-and-delete loads, and it is nulled in
 * onDestroy, so the public commands copy this.cacheMap into a local before they check and use it.
 */
public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Set in onCreate; every broadcast method and every receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Map for currentFile. The constructor creates it without a status listener; onCreate attaches
	 * one.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Created lazily as a ConcurrentHashMap and static, so every instance shares it. startSaver
	 * registers a map here before it starts AudioCacheSaver with only the file name, which is what
	 * makes the map reachable by name through getCacheMap.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Empty until the first switchToFile. download stamps it on each request, and the receivers
	 * compare it with the stamp to tell whether a broadcast concerns this file.
	 */
	private String currentFile = "";
	/**
	 * File to load once the running save ends; the saver receiver starts it, and startLoader
	 * clears it.
	 */
	private String pendingFile = "";
	/**
	 * Names of the load and save in flight. They are used to drop duplicate starts and to ignore
	 * broadcasts about other files. Both are null until onCreate sets them to "".
	 */
	private String loadingFile;
	private String savingFile;

	/**
	 * Raised by status changes and by finished loads; hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastAccessTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime on SAVED. For example, a save starts
	 * at 1000 and a status change happens at 1500; when SAVED arrives lastSaveTime is 1000, which
	 * is below 1500, so the cache still counts as unsaved.
	 */
	private long saveStartTime;
	
	/**
	 * Keys this instance is tracking. The set is reset to null each time it empties, so isPending
	 * and every removal check for null first.
	 */
	private Set<String>pendingDownloads;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Raised once per download queued by download() and lowered by the receivers on each terminal
	 * event. It is clamped at zero, and reaching zero triggers a save and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * The map reports file deletions here. Success becomes a DELETED broadcast with the key and
	 * the message; failure becomes an ERROR carrying the formatted message.
	 */
	private AudioCacheMap.FileDeleteListener cacheMapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onDeleteResult(String key, String message, boolean success) {
			if (success) {
				broadcastDeleted(key, message);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, message));
			}
		}
	};
	
	/**
	 * Runs before onCreate, so this first map has no statusListener; onCreate attaches one or
	 * replaces the map.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(cacheMapListener);
	}

	/**
	 * A null or empty key does nothing. A null map removes the entry, so passing null unregisters
	 * a file.
	 */
	public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {		
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (audioCacheMaps != null) {
				if (cacheMap != null) {
					audioCacheMaps.put(key, cacheMap);
				} else {
					audioCacheMaps.remove(key);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty key, and also before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && audioCacheMaps != null) {
			return audioCacheMaps.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Only saves when lastAccessTime is strictly newer than lastSaveTime. startSaver then does
	 * nothing if currentFile is still empty.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * Writes a "notfound_" plus file name flag into the private "AudioCacheService" preferences.
	 * loadIfAvailable reads the same key to skip that file. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A second request for the file already being saved is dropped. A request for a different file
	 * replaces savingFile, so saver broadcasts for the earlier file no longer match and are
	 * ignored. The map is registered before the intent goes out, and saveStartTime is taken before
	 * the start so later changes stay newer.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCacheMap(filename, cacheMap);
				intent.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
				savingFile = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	/**
	 * Handles the five FileDownloader broadcasts. An event is applied to this.cacheMap when its
	 * AUDIO_CACHE_FILENAME equals currentFile or when the current map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// DOWNLOADING action means the actual download has started
			final String audioCacheFilename = intent.getStringExtra(
					"nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME");
			// False whenever currentFile has changed since download() stamped the request, or when
			// the extra is absent.
			boolean isCurrent = audioCacheFilename != null &&
					audioCacheFilename.equals(currentFile);
			
			if ("nl.ixrarix.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.hasItem(key)) {
						// Let the cacheMap know the item is DOWNLOADING
						String path = intent.getStringExtra("nl.ixrarix.apps.extra.TO_PATH");
						cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
						// Adding the key here makes the later DOWNLOADED, CANCELLED or ERROR for
						// it count as pending. The set ignores duplicates, so download() adding it
						// too counts it only once.
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("nl.ixrarix.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean autoplay = false;
				boolean removePending = false;
				String path = null;
		
				String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.hasItem(key)) {
						path = intent.getStringExtra("nl.ixrarix.apps.extra.TO_PATH");
						cacheMap.setItemSaved(key, true);
						cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
						// Autoplay goes through the PendingIntent carried in the broadcast.
						// CanceledException is swallowed, so a cancelled intent just skips
						// playback.
						autoplay = intent.getBooleanExtra("nl.ixrarix.apps.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent =
									intent.getParcelableExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Only downloads of the current file or started by this instance
						// decrement the active download count
						removePending = isCurrent || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (removePending) {
							// The last tracked download ending saves any changes and leaves the
							// foreground; stopForeground(true) also removes the download
							// notification.
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even after the current-map branch above. When the cache file was
					// switched after queuing, the download is handed to AudioCacheUpdater with
					// SET_DOWNLOADED so it is recorded in the file it was queued for. Its result
					// returns through AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						// Let the AudioCacheUpdater store the download in the other cache file
						path = intent.getStringExtra("nl.ixrarix.apps.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
								key != null && key.length() > 0 &&
								path != null && path.length() > 0) {
							Intent updateIntent = new Intent(
									"nl.ixrarix.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every original extra, autoplay and the autoplay intent
								// included, so the updater's SAVED broadcast can still trigger
								// playback.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("nl.ixrarix.apps.extra.KEY", key);
							updateIntent.putExtra("nl.ixrarix.apps.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			// Shows progress in the download notification, with the destination file's last path
			// segment as the text.
			if ("nl.ixrarix.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.hasItem(key)) {
						// Show the item's progress in the download notification
						long current = intent.getLongExtra("nl.ixrarix.apps.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("nl.ixrarix.apps.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("nl.ixrarix.apps.extra.TO_PATH");
						String filename = "";
						if (path != null) {
							int i = path.lastIndexOf('/');
							if (i < 0) {
								// Fall back to backslash separators
								i = path.lastIndexOf('\\');
							}
							// For "/data/cache/a.mp3" the last '/' is at index 11, so the text is
							// "a.mp3". A path with neither separator is shown whole.
							filename = i >= 0 ? path.substring(i + 1) : path;
						}
						android.app.Notification notification =
								getDownloadNotificationBuilder()
										.setContentText(filename)
										.setProgress((int) total, (int) current, false)
										.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification. The builder is shared, so the text and progress set here
						// stay on it until download() resets the text.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("nl.ixrarix.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				boolean isPending = false;
				String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.hasItem(key)) {
						// Let the cacheMap know the transaction has been CANCELLED
						isPending = isCurrent || isPending(key);
						cacheMap.setItemStatus(key, CacheItem.CacheState.CANCELLED);
						if (isPending) {
							// key was cancelled by this instance, decrement the active download count
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			// Marks the item ERROR and broadcasts the downloader's message when there is one; the
			// pending bookkeeping matches CANCELLED.
			if ("nl.ixrarix.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
				boolean isPending = false;
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.hasItem(key)) {
						// Let the cacheMap know key is in ERROR state
						cacheMap.setItemStatus(key, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("nl.ixrarix.apps.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(errorMessage);
						} else {
							broadcastError();
						}
						isPending = isCurrent || isPending(key);
						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for savingFile. SAVED, CANCELLED and ERROR all clear savingFile and
	 * then start any pendingFile, so a queued load never runs while a save is in flight.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("nl.ixrarix.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// lastSaveTime advances only on SAVED, to the time the save started, so changes
					// made during the save or after a cancel or error still count as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					// Clearing it lets a later startSaver for the same file run.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("nl.ixrarix.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("nl.ixrarix.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Two kinds of load report here. A plain load comes from startLoader for currentFile. A
	 * MERGE_AND_DELETE load comes from loadIfAvailable for another file, whose entries are folded
	 * into the current cache before that file is deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("nl.ixrarix.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"nl.ixrarix.apps.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// A merge load of the current file itself is refused and not broadcast.
						boolean okay = filename != null && filename.length() > 0 &&
								!filename.equals(currentFile);
						if (okay) {
							// The map registered under the loaded name. If there is none, okay
							// turns false and nothing is broadcast.
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								// The listeners move onto the adopted map so its status changes
								// and delete results still reach this service.
								cacheMap.deleteListener = cacheMapListener;
								cacheMap.statusListener = statusListener;
								if (cacheMap != AudioCacheService.this.cacheMap &&
										AudioCacheService.this.cacheMap != null) {
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
								}
								// Set service's cache to new map
								AudioCacheService.this.cacheMap = cacheMap;
								// Register the merged cache map under the current file
								registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
								// Now delete the file
								File file = getFileStreamPath(filename);
								// The delete runs asynchronously and its result is ignored; the
								// notfound flag set next keeps loadIfAvailable from trying this
								// file again.
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onDeleteFinished(boolean success) {
										}
									}).execute(path);
								}

								// Mark the merged file as not found
								markNotFound(AudioCacheService.this, filename);

								// Remove the cacheMap meta data
								if (filename != null && filename.length() > 0) {
									// Drops the loaded name from the registry, so it no longer
									// resolves to the merged map, which is now registered under
									// currentFile.
									if (audioCacheMaps != null) {
										audioCacheMaps.remove(filename);
									}
								}
							} else {
								okay = false;
							}
						}
						// Only broadcast if everything's okay
						if (okay) {
							// Raising lastAccessTime marks the merged map unsaved, so the next
							// saveIfChanged writes it to currentFile.
							lastAccessTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else { // !mergeAndDelete
						// The current file was loaded: switch to it, merging the in-memory cache
						if (filename.equals(currentFile)) {
							// If the registry holds a different map for the file than
							// this.cacheMap, switchCache merges the in-memory entries into it and
							// adopts it. If it is the same object, only the listeners are set
							// again.
							switchCache(filename, true);
							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}
							lastAccessTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("nl.ixrarix.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				// Only the load in flight is reported; a cancelled merge load is ignored.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("nl.ixrarix.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"nl.ixrarix.apps.extra.MERGE_AND_DELETE", false);
				// A merge file that is missing is flagged so loadIfAvailable skips it next time.
				// No error is broadcast for it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("nl.ixrarix.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"nl.ixrarix.apps.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently; only the tracked plain load
				// reports one.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Receives the outcome of handing a download to AudioCacheUpdater. A DOWNLOADED broadcast goes
	 * out on SAVED for any key, but activeDownloads is lowered only for keys this instance tracks.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("nl.ixrarix.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("nl.ixrarix.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("nl.ixrarix.apps.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("nl.ixrarix.apps.extra.AUTOPLAY", false);
					// Send off an autoplay PendingIntent if necessary
					if (autoplay) {
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("nl.ixrarix.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("nl.ixrarix.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("nl.ixrarix.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("nl.ixrarix.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Strictly greater, so equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastAccessTime > lastSaveTime;
	}

	/**
	 * Built once and reused for every notification. On Android O and later it relies on the
	 * "audio_cache" channel created in onCreate.
	 */
	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;		
	}

	/**
	 * Called after the broadcast when it is non-null.
	 */
	private CacheListener.StatusListener externalListener;
	/**
	 * Each status change marks the cache unsaved and is broadcast locally.
	 */
	private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastAccessTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	/**
	 * With no map registered for newFilename, a new map (holding the in-memory entries when
	 * merging) is registered and a load started; it is filled when LOADED arrives. currentFile
	 * changes in both branches.
	 */
	private void switchCache(String newFilename, boolean mergeCache) {
		// In the branch with a registered map, that map is adopted and takes the listeners, and
		// the in-memory entries are merged into it only when mergeCache is set and it is a
		// different object.
		AudioCacheMap olderCacheMap = getCacheMap(newFilename);
		// Was a cache map for this file already registered?
		if (olderCacheMap == null) {
			// The previous map leaves this.cacheMap. It stays in the registry only if switchToFile
			// registered it under its old name first.
			AudioCacheMap inMemory = cacheMap;
			cacheMap = new AudioCacheMap(cacheMapListener);
			if (mergeCache) {
				cacheMap.mergeFrom(inMemory);
			}
			cacheMap.statusListener = statusListener;
			registerCacheMap(newFilename, cacheMap);
			// Sets loadingFile; the LOADED broadcast for the new file later arrives at
			// AudioCacheLoaderReceiver, which calls switchCache again.
			startLoader(newFilename);
		} else {
			olderCacheMap.deleteListener = cacheMapListener;
			olderCacheMap.statusListener = statusListener;
			if (mergeCache && cacheMap != null && olderCacheMap != cacheMap) {
				olderCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = olderCacheMap;
		}
		currentFile = newFilename;
	}

	/**
	 * Because a set ignores duplicates, a key is tracked once however many times it is added.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Each broadcast method builds a fresh intent with CATEGORY_DEFAULT and sends it only within
	 * the app through LocalBroadcastManager.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", key);
		intent.putExtra("nl.ixrarix.apps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", key);
		intent.putExtra("nl.ixrarix.apps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE carries the key or file name and ERROR_MESSAGE carries the text.
	 */
	final void broadcastError(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.ERROR_MESSAGE", message);
		intent.putExtra("nl.ixrarix.apps.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", filename);
		intent.putExtra("nl.ixrarix.apps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name string.
	 */
	private void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.STATUS", status.name());
		intent.putExtra("nl.ixrarix.apps.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download when an item is cached and its file still exists, in place of queuing a
	 * download.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("nl.ixrarix.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", key);
		intent.putExtra("nl.ixrarix.apps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A repeat request for the file already loading is dropped. It uses startService, not a
	 * foreground start as startSaver does, and it clears pendingFile when that is the file being
	 * loaded.
	 */
	void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(pendingFile)) {		
					pendingFile = "";
				}
			}
		}
	}

	// Public Commands ================================================

	public void switchToFile(String filename) {
		// filename must be non-null, because its length is read before any check.
		if (filename.length() > 0) {
			if (cacheMap != null) {
				// With no current file yet, the entries gathered so far are merged into the new
				// file's map.
				if (filename.equals(currentFile)) {
					return;
				} else if (currentFile == null || currentFile.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Otherwise the current map is registered under its own name and saved before
				// switching without a merge, so its entries stay with the old file. For example,
				// switching from "a" to "b" saves "a", then gives "b" a fresh registered map and
				// starts its load.
				registerCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			switchCache(filename, false); // !mergeCache
		}
	}

	public void loadIfAvailable(String filename) {
		// Starts a MERGE_AND_DELETE load of another cache file. It is skipped if the file is
		// flagged not found or is the current file. These loads are not deduplicated through
		// loadingFile.
		if (filename.length() > 0) {
			// Skip files that were already merged and deleted
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound) {
				if (!filename.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
					intent.putExtra("nl.ixrarix.apps.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/// cache ====================================
	public boolean isCached(String key) {
		// The local copy keeps the check and the call on the same map even if the field is swapped
		// in between.
		AudioCacheMap cacheMap = this.cacheMap;
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(key);
		}
		return result;
	}

	public CacheItem getItem(String key) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			// Returns CacheItem.empty() when there is no map, so callers need not handle null.
			return CacheItem.empty();
		}
	}

	public boolean hasItem(String key) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		} else {
			return false;
		}
	}

	public String getFilePath(String key) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		} else {
			// Returns an empty string when there is no map.
			return "";
		}
	}

	public void setItemStatus(String key, CacheItem.CacheState status) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, status);
		}
	}

	public void setProgress(String key, int progress) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public void setItemSaved(String key, boolean saved) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			cacheMap.setItemSaved(key, saved);
		}
	}

	/**
	 * Also false while nothing is tracked or when the key is null.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null &&
				pendingDownloads.contains(key);
	}

	/// downloads ====================================
	public boolean download(String key) {
		// Requests no overwrite, no autoplay and no autoplay intent.
		return download(key, false, false, null);
	}

	public boolean download(String key, boolean overwrite, boolean autoplay,
	                        PendingIntent autoplayIntent) {
		// A key already tracked reports success without queuing again. This check runs before key
		// validation, but a null key is never pending.
		if (isPending(key)) {
			// The item is already being downloaded
			return true;
		}

		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null && key != null && key.length() > 0) {
			// Unless overwriting an existing file is requested, check if the
			// item already exists in cache
			if (!overwrite && cacheMap.isCached(key)) {
				String path = cacheMap.getFilePath(key);
				// A cached entry whose file is gone falls through and is downloaded again.
				if (new File(path).exists()) {
					cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			// With caching disabled nothing is queued and false is returned.
			if (CacheSettings.isCacheEnabled()) {
				android.app.Notification notification =
						getDownloadNotificationBuilder()
								.setContentText("")
								.build();
				// Each queued download adds one to activeDownloads and keeps the service in the
				// foreground; the count falls in the receivers, and stopForeground runs when it
				// reaches zero.
				activeDownloads++;
				// Every queued download calls startForeground with the same id, so there is only
				// ever one notification.
				startForeground(R.id.audio_download_notification, notification);

				// Update cache state to QUEUED
				cacheMap.setItemStatus(key, CacheItem.CacheState.QUEUED);
				// Make sure the directory exists
				new File(cacheMap.getDirectory()).mkdirs();
				// Create a file path and store it the cacheMap
				String path = cacheMap.createFilePath(key);
				// The path is stored in the map first and read back for TO_PATH.
				cacheMap.setFilePath(key, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", key);
				intent.putExtra("nl.ixrarix.apps.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("nl.ixrarix.apps.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY", autoplay);
				// Stamps the file this download belongs to; the receivers compare it with
				// currentFile when results arrive.
				intent.putExtra("nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("nl.ixrarix.apps.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("nl.ixrarix.apps.extra.OVERWRITE", false);
				// The downloader is told to reject an HTML response.
				ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("nl.ixrarix.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				startService(intent);

				// The key is tracked right away, so a repeat request returns early through
				// isPending.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. Nothing changes here; the outcome arrives as
	 * a FileDownloader CANCELLED broadcast.
	 */
	public void cancelDownload(String key) {
		AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				CacheItem.CacheState status = cacheMap.getItemStatus(key);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					Intent intent = new Intent("nl.ixrarix.apps.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("nl.ixrarix.apps.extra.FROM_URI", key);
					intent.putExtra("nl.ixrarix.apps.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever caching is enabled and the key is cached, even if the file is already
	 * gone, the path is empty, or the asynchronous delete later fails.
	 */
	public boolean deleteItem(String key) {
		AudioCacheMap cacheMap = this.cacheMap;
		boolean okay = false;
		if (cacheMap != null && key != null && key.length() > 0) {
			okay = CacheSettings.isCacheEnabled();
			if (okay) {
				okay = cacheMap.isCached(key);
				if (okay) {
					// Captured for the callback, which reports on this path after the task
					// finishes.
					final String path = cacheMap.getFilePath(key);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							final String filename = key;
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleteFinished(boolean success) {
									if (success) {
										// The map checked above is updated, even if the service
										// has switched files or been destroyed since.
										cacheMap.setItemSaved(filename, false);
										cacheMap.setItemStatus(filename, CacheItem.CacheState.READY);
										broadcastDeleted(filename, path);
									} else {
										broadcastError(filename, getString(R.string.unable_to_delete_file,path));
									}
								}
							});
							task.execute(path);
						} else {
							// When the file is already gone, the entry is reset directly and no
							// DELETED broadcast is sent.
							cacheMap.setItemSaved(key, false);
							cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return okay;
	}
	// End of Public Commands =========================================

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because the receiver registrations below use it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android O and later require the channel that the notification builder names. It is low
		// importance, hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Set up Notification Channel
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", getString(R.string.audio_manager_notification_channel),
					android.support.v4.app.NotificationManagerCompat.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the map only if it is null or DEFAULT_MAP, then attaches the status listener
		// the constructor's map lacks.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.DEFAULT_MAP) {
			this.cacheMap = new AudioCacheMap(cacheMapListener);
		}
		this.cacheMap.statusListener = statusListener;

		/// Hook up listeners ===================
		// Set up a FileDownloader Receiver to listen for status updates from the background file downloads
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.ixrarix.apps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("nl.ixrarix.apps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("nl.ixrarix.apps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("nl.ixrarix.apps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("nl.ixrarix.apps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Set up a saver Receiver to listen for saving updates
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.ixrarix.apps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("nl.ixrarix.apps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("nl.ixrarix.apps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Set to "" so the equals checks compare against an empty name instead of null.
				savingFile = "";
			}
		}

		// Set up a loader Receiver to listen for loading updates
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.ixrarix.apps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("nl.ixrarix.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("nl.ixrarix.apps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("nl.ixrarix.apps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// Set up an updater Receiver to listen for AudioCacheUpdater updates
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.ixrarix.apps.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("nl.ixrarix.apps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("nl.ixrarix.apps.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcasts arrive during teardown. The final
		// save must run before cacheMap is nulled, because startSaver registers that map for the
		// saver.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, because its value is read without a null check.
		String action = intent.getAction();
		String filename;
		if (action.equals("nl.ixrarix.apps.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("nl.ixrarix.apps.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
			// A missing file name falls back to currentFile. With ONLY_IF_CHANGED set, the save
			// runs only if there are unsaved changes. An empty name is ignored by startSaver.
			boolean okay = filename == null || filename.length() == 0;
			if (okay && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("nl.ixrarix.apps.extra.ONLY_IF_CHANGED", false);
			okay = !onlyIfChanged || hasUnsavedChanges();
			if (okay) {
				saveCache(filename);
			}
		} else if (action.equals("nl.ixrarix.apps.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
			// Same fallback to currentFile; startLoader ignores an empty name.
			boolean okay = filename == null || filename.length() == 0;
			if (okay && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoader(filename);
		} else if (action.equals("nl.ixrarix.apps.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("nl.ixrarix.apps.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("nl.ixrarix.apps.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("nl.ixrarix.apps.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT");
			// The result is discarded; the outcome reaches clients through broadcasts.
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("nl.ixrarix.apps.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
			deleteItem(key);
		}
		// START_NOT_STICKY: the system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Return true so that onRebind is called when clients bind again
		return true;
	}
}
