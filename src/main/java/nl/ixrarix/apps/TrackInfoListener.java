/*
 * One-method callback that receives a looked-up track's artist, album and year.
 */
package nl.ixrarix.apps;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
