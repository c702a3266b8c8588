package nl.ixrarix.apps;

import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread and hands them to the listener on the main
 * thread. A cancelled task reports nothing, as AsyncTask then skips onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    private final TrackInfoTaskListener listener;

    protected TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        this.listener.onTrackInfoTaskComplete(this, result);
    }
}
