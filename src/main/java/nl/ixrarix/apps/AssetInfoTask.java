package nl.ixrarix.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title embedded in an asset track; StreamInfo.none() when it has none or cannot be
 * read. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        // release(), not close(): the retriever is closeable only from API 29.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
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
