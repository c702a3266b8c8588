package nl.ixrarix.apps;

/**
 * A track's artist, album and year as the track info dialog shows them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
