package nl.ixrarix.apps;

/**
 * One audio cache entry: whether its file is saved, where, its state and its download progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public boolean saved;
    public String filePath;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new entry with nothing saved, for callers that ask about keys the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
