package nl.ixrarix.apps;

/**
 * What a track info task found: a stream server's statistics, or just a title. none() is one
 * shared empty instance, which callers compare with ==.
 */
public class StreamInfo {
    private static final StreamInfo NONE = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title = "";

    public String getTitle() {
        return (this.title != null) ? this.title : "";
    }

    public static StreamInfo none() {
        return NONE;
    }

    /**
     * A StreamInfo holding only the title, or none() when the title is null or empty.
     */
    static StreamInfo withTitle(String title) {
        if ((title == null) || (title.length() == 0)) {
            return NONE;
        }
        StreamInfo info = new StreamInfo();
        info.title = title;
        return info;
    }
}
