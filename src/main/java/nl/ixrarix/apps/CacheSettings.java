package nl.ixrarix.apps;

/**
 * Cache settings. The app has no settings screen for them, so they are plain constants.
 */
public class CacheSettings {
    public static boolean isCacheAllowed() {
        return true;
    }

    public static boolean isAutoDownload() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }
}
