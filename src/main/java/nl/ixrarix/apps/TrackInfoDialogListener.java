/*
 * Shows fetched TrackInfo for an item: after removing dialog 3 it clears the old state, copies the
 * title and description from the item and artist, album and year from the info, refreshes the
 * views and shows dialog 2.
 */
package nl.ixrarix.apps;

final class TrackInfoDialogListener implements TrackInfoListener {
   final Audio458818 activity;
   final AudioItem item;

   TrackInfoDialogListener(Audio458818 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio458818.clearTrackInfoState(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with blank artist, album and year.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio458818.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      // Preparation runs after the fields are set and the views are refreshed.
      Audio458818.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
