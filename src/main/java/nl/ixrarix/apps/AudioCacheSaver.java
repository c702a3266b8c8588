package nl.ixrarix.apps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file and broadcasts SAVED,
 * or ERROR when no map is registered or the write fails. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 3001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache services show while in the foreground, on the "audio_cache"
     * channel that AudioCacheService, which starts them, creates.
     */
    static Notification buildForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the service enters the foreground at once
        // rather than when its intent's turn comes.
        startForeground(NOTIFICATION_ID, buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            String action = "nl.ixrarix.apps.AudioCacheSaver.broadcast.ERROR";
            if (cacheMap != null) {
                try {
                    cacheMap.writeFile(this, filename);
                    action = "nl.ixrarix.apps.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        stopForeground(true);
    }
}
