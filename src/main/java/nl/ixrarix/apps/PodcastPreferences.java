package nl.ixrarix.apps;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Streaming is the only player mode.
     */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
