/*
 * Fills the activity's track-info fields from the item alone, with title and description and blank
 * artist, album, year and shoutcast, then refreshes the views and shows dialog 2 after removing
 * dialog 3.
 */
package nl.ixrarix.apps;

final class PlainTrackInfoRunnable implements Runnable {
   final Audio458818 activity;
   final AudioItem item;

   PlainTrackInfoRunnable(Audio458818 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio458818.clearTrackInfoState(this.activity);
      // The dialog is prepared before the fields are assigned, the reverse of the order in
      // TrackInfoDialogListener.
      Audio458818.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio458818.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
