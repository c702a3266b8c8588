package nl.ixrarix.apps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base screen. Ads are not rebuilt in this project: AdsGate never lets an ad show, and the
 * default loadAds does nothing.
 *
 * onCreate sets the subclass's layout before the subclass looks its views up, applies the
 * default colours and loads ads only when shouldShowAds says so.
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Ad stand-in: no screen ever shows ads.
     */
    public static class AdsGate {
        public boolean check(Activity activity, String activityClass) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainLayout();
        // -1 keeps the controls background and takes the buttons colour from the theme.
        applyColors(-1, -1);
        if (shouldShowAds()) {
            loadAds();
        }
    }

    protected void setMainLayout() {
    }

    public void loadAds() {
    }

    protected boolean shouldShowAds() {
        return false;
    }

    protected void applyColors(int playerColor, int buttonsColor) {
    }

    public String[] getActivityClasses() {
        return new String[0];
    }

    protected String getTitleText() {
        CharSequence title = getTitle();
        return title != null ? title.toString() : "";
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Returns what the platform's onCreateOptionsMenu returns, so subclasses can finish their own
     * onCreateOptionsMenu with it.
     */
    protected boolean buildOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
