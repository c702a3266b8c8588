package nl.ixrarix.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ads are not rebuilt in this project. This stand-in only hides the ad container, and refresh
 * does nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void attachTo(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
