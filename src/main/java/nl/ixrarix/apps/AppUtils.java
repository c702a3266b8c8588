package nl.ixrarix.apps;

import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The theme's colorPrimary.
     */
    public static int getDefaultColor(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The application's label. The colour argument the callers pass does not change it.
     */
    public static String getAppTitle(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
