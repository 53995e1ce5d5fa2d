package com.mivomex.laguthomasarya;

/**
 * Shows dialog 2 with only the item's title and description. Every looked-up field is cleared
 * first.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio559173 this$0;
   final AudioItem val$item;

   ShowTrackInfoRunnable(Audio559173 thiz, AudioItem audioitem) {
      this$0 = thiz;
      val$item = audioitem;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      this$0.stopBlink();
      // Unlike TrackInfoLoadedCallback, the adapter refreshes here before showingTrackInfo is set.
      this$0.refreshAdapter();
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.refreshTrackInfo();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
