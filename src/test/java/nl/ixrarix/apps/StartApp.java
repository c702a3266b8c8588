/*
 * Finds the launcher activity through the package manager, not by a fixed class, builds it by name
 * with the launch intent and runs it to resumed. It then reads the laid-out views and draws the
 * window at its laid-out size. Nothing is asserted; the printed lines and the picture are its
 * result.
 */
package nl.ixrarix.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does (README: the start command): resolves the
 * MAIN/LAUNCHER activity, takes it through its lifecycle, prints what the screen shows and writes
 * a picture of the window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(harness.app.getPackageName());
        // found.get(0) needs at least one match; with several launcher activities the first
        // returned is used.
        List<ResolveInfo> found = harness.app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(harness.app, found.get(0).activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        harness.pump();
        // Idling after pumping lets posted UI work finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only rows the recycler has laid out are printed, not the whole playlist.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Play button " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", pause button " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        window.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect; the target directory must
            // already exist.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file.getAbsolutePath());
    }
}
