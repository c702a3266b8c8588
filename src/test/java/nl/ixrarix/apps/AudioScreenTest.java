/*
 * Checks under Robolectric that the app's launcher intent opens the Audio458818 screen with its
 * title, one list row per entry of the shipped title array in the same order, and a player area
 * that shows the no_track text and a total time of "0:00".
 */
package nl.ixrarix.apps;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @Test
    public void launcherIntentOpensTheScreenWithOneRowPerShippedTrack() {
        AppHarness harness = new AppHarness();
        Intent launch = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        // setup() takes the activity up to resumed and visible, so the recycler has rows to count;
        // pump then delivers any services the screen started and runs the main looper's pending
        // work.
        Audio458818 screen = Robolectric.buildActivity(Audio458818.class, launch).setup().get();
        harness.pump();

        assertEquals(Audio458818.class.getName(), launch.getComponent().getClassName());
        assertEquals(screen.getString(R.string.Audio458818_activity_title), screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio458818_track_titles);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }
}
