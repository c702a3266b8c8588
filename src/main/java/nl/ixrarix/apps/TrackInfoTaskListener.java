/*
 * Called from onPostExecute, on the main thread, with the finished task and its result.
 */
package nl.ixrarix.apps;

public interface TrackInfoTaskListener {
    void onTrackInfoTaskComplete(TrackInfoTask task, StreamInfo info);
}
