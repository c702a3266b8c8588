package nl.ixrarix.apps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title embedded in a remote track; StreamInfo.none() when it has none or cannot be
 * read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // release(), not close(): the retriever is closeable only from API 29.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                return StreamInfo.withTitle(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.none();
        }
    }
}
