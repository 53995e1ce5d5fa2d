package com.mivomex.laguthomasarya;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio559173 this$0;
   final AudioItem val$item;

   TrackInfoLoadedCallback(Audio559173 thiz, AudioItem audioitem) {
      this$0 = thiz;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this$0.removeDialog(3);
      this$0.stopBlink();
      this$0.trackInfoTitle = val$item.title;
      // A null result clears artist, album and year, so values from a previously shown track never
      // carry over.
      if (trackinfo != null) {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      } else {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // Always cleared on this path.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.refreshTrackInfo();
      this$0.showingTrackInfo = true;
      this$0.refreshAdapter();
      this$0.showDialog(2);
   }
}
