package nl.ixrarix.apps;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The colour a theme attribute names, either as a colour value or as a colour resource (the
     * default colour of a colour state list). 0 when the theme lacks the attribute.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * The resource a theme attribute points at, such as a style; 0 when the theme lacks it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return fallback;
    }
}
