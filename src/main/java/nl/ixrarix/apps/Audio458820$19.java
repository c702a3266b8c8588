package nl.ixrarix.apps;

import android.widget.Toast;

final class Audio458820$19 implements Runnable {
   final Audio458818 activity;

   Audio458820$19(Audio458818 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
