/*
 * Every access locks on the items map. Lookups of a missing key return defaults (an empty item,
 * "", NONE, false) and create no entry, while each setter creates the entry through obtain.
 * Listener calls in setFilePath and setItemStatus happen after the lock is released, so a slow
 * listener does not block other threads using the map.
 */
package nl.ixrarix.apps;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread-safe map from an audio url (the key) to its CacheItem. The loader, saver and updater
 * services read and write it as a JSON file in the app's files dir (readFile / writeFile).
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String key, String message, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    /**
     * Both listener fields are public and unlocked; callers read each one once into a local before
     * calling it, so a concurrent reset to null between the check and the call cannot throw.
     */
    public FileDeleteListener deleteListener;
    public CacheListener.StatusListener statusListener;

    /**
     * Guarded by its own monitor; obtain relies on the caller already holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An entry that has a path but saved false, as setFilePath leaves it after replacing a file,
     * does not count as cached.
     */
    public boolean isCached(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return item != null && item.saved;
        }
    }

    public CacheItem getItem(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return item != null ? item : CacheItem.empty();
        }
    }

    public boolean hasItem(String key) {
        synchronized (items) {
            return items.containsKey(key);
        }
    }

    public String getFilePath(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            // A missing entry and a null path both give "", so callers need no null check.
            return item != null && item.filePath != null ? item.filePath : "";
        }
    }

    /**
     * When the entry had another saved file that still exists, that file is deleted and
     * deleteListener gets the outcome with the old path as its message.
     */
    public void setFilePath(final String key, String path) {
        String oldPath = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            // All of these must hold: the old file was saved, its path is non-empty, and it
            // differs from the new one. For example, saved "/a.mp3" then setFilePath(key,
            // "/b.mp3") marks the entry unsaved and deletes "/a.mp3"; setting "/a.mp3" again
            // deletes nothing.
            if (item.saved && item.filePath != null && item.filePath.length() > 0 &&
                    !item.filePath.equals(path)) {
                oldPath = item.filePath;
                // The entry must not claim the new path is saved until setItemSaved(key, true) is
                // called, as AudioCacheUpdater does next.
                item.saved = false;
            }
            item.filePath = path;
        }
        // The existence check and the delete run outside the lock.
        if (oldPath != null && new File(oldPath).exists()) {
            final String deletedPath = oldPath;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, deletedPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * The cache directory plus a name made of the url's hash and the extension of its last path
     * segment, such as ".../audio_cache/1a2b3c4d.mp3".
     */
    public String createFilePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + extension;
    }

    /**
     * The directory is only named here, not created.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/nl.ixrarix.apps/files/audio_cache").getPath();
    }

    /**
     * Creates the entry when absent; statusListener is told whenever the state changes.
     */
    public void setItemStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (items) {
            CacheItem item = items.get(key);
            // Checked before obtain, because obtain would make the entry exist. A new entry counts
            // as a change even when its status is NONE.
            changed = item == null || item.state != status;
            obtain(key).state = status;
        }
        CacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public CacheItem.CacheState getItemStatus(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return item != null ? item.state : CacheItem.CacheState.NONE;
        }
    }

    public void setItemSaved(String key, boolean saved) {
        synchronized (items) {
            obtain(key).saved = saved;
        }
    }

    public void setProgress(String key, int progress) {
        synchronized (items) {
            obtain(key).progress = progress;
        }
    }

    /**
     * Adds copies of the other map's entries whose keys this map lacks; existing entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would add nothing.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. The two locks are never held at once, so two maps merging into each other
        // concurrently cannot deadlock.
        synchronized (other.items) {
            entries = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem source = entry.getValue();
                    // Field values are copied into a new item, not the source object itself, so
                    // later changes in one map do not show in the other.
                    CacheItem item = obtain(entry.getKey());
                    item.saved = source.saved;
                    item.filePath = source.filePath;
                    item.state = source.state;
                    item.progress = source.progress;
                }
            }
        }
    }

    /**
     * Caller holds the lock on items.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads a map file from context.getFileStreamPath(filename); FileNotFoundException when the
     * file is absent, IOException when it cannot be read or parsed. The new map has no listeners.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException here, before the try, so the stream needs no
        // closing on that path.
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The text is decoded only after all bytes are collected, so a multi-byte UTF-8
            // character split across two reads stays intact.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                // Missing fields fall back: saved to false, progress to 0, state to NONE.
                item.saved = entry.optBoolean("saved");
                // A missing filePath reads back as null, not as an empty string.
                item.filePath = entry.optString("filePath", null);
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.progress = entry.optInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // Parse failures are wrapped so callers handle one exception type; AudioCacheLoader
            // reports them as ERROR.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to context.getFileStreamPath(filename) as one JSON object keyed by url.
     */
    void writeFile(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock, while the file is written after the lock is
            // released, so slow storage does not block other threads.
            synchronized (items) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("saved", item.saved)
                            .put("filePath", item.filePath)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream truncates an existing file, so the whole file is replaced.
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
