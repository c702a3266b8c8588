/*
 * Each request is handled on the IntentService worker thread, so reading and parsing the file stay
 * off the main thread. The map is registered with AudioCacheService before the broadcast goes out,
 * so a receiver of LOADED can already fetch it there.
 */
package nl.ixrarix.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no filename, so nothing is read and nothing is broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("nl.ixrarix.apps.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(this, filename));
            action = "nl.ixrarix.apps.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "nl.ixrarix.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "nl.ixrarix.apps.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("nl.ixrarix.apps.extra.FILENAME", filename);
        // The flag is passed back unchanged (false when absent); the loader itself does not act on
        // it.
        result.putExtra("nl.ixrarix.apps.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("nl.ixrarix.apps.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
