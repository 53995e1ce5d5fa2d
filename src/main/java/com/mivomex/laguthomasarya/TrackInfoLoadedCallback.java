/*
 * Fills in the track info of an Audio559173 when a TrackInfo lookup finishes, then swaps dialog 3
 * for dialog 2. Title and description always come from the item. Artist, album and year come from
 * the TrackInfo, or become empty strings when it is null, and shoutcast is always cleared.
 */
package com.mivomex.laguthomasarya;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio559173 audio;
   final AudioItem item;

   TrackInfoLoadedCallback(Audio559173 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.stopBlink();
      audio.trackInfoTitle = item.title;
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfo();
      audio.showingTrackInfo = true;
      audio.refreshAdapter();
      audio.showDialog(2);
   }
}
