package nl.ixrarix.apps;

/**
 * Marks a cache client; StatusListener is told of every status change in an AudioCacheMap.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
