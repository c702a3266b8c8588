package nl.ixrarix.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY saved and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, saves that file and
 * broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null &&
                "nl.ixrarix.apps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("nl.ixrarix.apps.extra.KEY");
            String path = intent.getStringExtra("nl.ixrarix.apps.extra.PATH");
            String action = "nl.ixrarix.apps.AudioCacheUpdater.broadcast.ERROR";
            try {
                // A registered map holds the newest state of that file; otherwise the file is read.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                cacheMap.setFilePath(key, path);
                cacheMap.setItemSaved(key, true);
                cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.writeFile(this, filename);
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = "nl.ixrarix.apps.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("nl.ixrarix.apps.extra.KEY", key);
            result.putExtra("nl.ixrarix.apps.extra.PATH", path);
            result.putExtra("nl.ixrarix.apps.extra.AUTOPLAY",
                    intent.getBooleanExtra("nl.ixrarix.apps.extra.AUTOPLAY", false));
            result.putExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        stopForeground(true);
    }
}
