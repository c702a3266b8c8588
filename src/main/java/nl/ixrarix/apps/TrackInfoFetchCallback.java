/*
 * Receives the outcome of a TrackInfoFetchTask: a successful StreamInfo goes to the activity's
 * showTrackInfo for the stored item, and an error shows nothing.
 */
package nl.ixrarix.apps;

final class TrackInfoFetchCallback implements TrackInfoFetchTask.TrackLoadCallback {
   final Audio458818 activity;
   final AudioItem item;

   TrackInfoFetchCallback(Audio458818 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoadError(String html, int code) {
      // Only codes -3 and -1 keep the returned html in lastBadHtml; other error codes are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }

   @Override
   public final void onLoaded(StreamInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }
}
