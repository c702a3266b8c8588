/*
 * Runs one job per intent on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from extras. setSound copies the audio into a new media-store row and
 * makes that row the system default for the type. The outcome goes out as a local broadcast with
 * the default category. Any exception thrown along the way, including a refused insert, ends as
 * the ERROR broadcast with no uri.
 */
package nl.ixrarix.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to public storage, registers it with the media store and makes it the default
 * ringtone (type 1), notification sound (2) or alarm sound (4). Broadcasts RINGTONE_SET with the
 * new uri, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra("nl.ixrarix.apps.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("nl.ixrarix.apps.SetRingtoneService.AUDIO_FOLDER");
            // Without this extra the type is the ringtone type.
            int type = intent.getIntExtra("nl.ixrarix.apps.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);
            Uri uri = setSound(item, folder, type);
            result = new Intent("nl.ixrarix.apps.SetRingtoneService.RINGTONE_SET");
            // setSound returns only a non-null uri, so on success the URI extra is always present.
            result.putExtra("nl.ixrarix.apps.SetRingtoneService.URI", uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent("nl.ixrarix.apps.SetRingtoneService.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including values outside the three, goes to
        // the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        // Takes the text after the last dot and lowercases it for the mime lookup. For example,
        // "Song.MP3" gives "mp3". With no dot, lastIndexOf gives -1 and the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one flag is true for types 1, 2 and 4; any other type sets all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the public directory and refuses a given path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the absolute path is written into the row, so the folder must
            // already exist.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left from an earlier copy to the same path is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        }
        // An asset is opened under folder when folder is non-empty. For example, folder "ring"
        // with url "a.mp3" opens "ring/a.mp3". Other items are fetched from their url. The source
        // opens before the insert, so a failed open creates no row.
        try (InputStream in = item.isAsset()
                ? getAssets().open(((folder == null) || "".equals(folder)) ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream()) {
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Media store refused " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Copies in 8192-byte chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Runs only after the output stream is closed, so the default is set to a completely
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        }
    }
}
