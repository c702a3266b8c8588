/*
 * Closes the activity's dialog 3, then shows a long toast saying the track info could not be
 * fetched.
 */
package nl.ixrarix.apps;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio458818 activity;

   TrackInfoErrorRunnable(Audio458818 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
