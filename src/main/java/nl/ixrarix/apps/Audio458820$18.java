package nl.ixrarix.apps;

/**
 * Shows the item's title and description; every other track field is left empty.
 */
final class Audio458820$18 implements Runnable {
   final Audio458818 activity;
   final AudioItem item;

   Audio458820$18(Audio458818 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audio458818.clearTrackInfoState(this.activity);
      // Here the dialog is prepared before the fields are filled.
      Audio458818.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      Audio458818 target = this.activity;
      String description = this.item.description;
      target.trackInfoDescription = description;
      Audio458818.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
