/*
 * Fills the Audio559158 track-info fields from the item and the lookup, then shows dialog 2.
 * Dialog 3 is removed and the pending task cleared first, the scroll position is reset to 0 and
 * the info is marked as showing.
 */
package com.mivomex.laguthomasarya;

final class Audio559158$17 implements TrackInfoCallback {
   final Audio559158 audio;
   final AudioItem item;

   Audio559158$17(Audio559158 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null lookup gives empty strings, not nulls, for artist, album and year.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Shoutcast is emptied in every case, whatever the lookup returned.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoItem = null;
      this.audio.showDialog(2);
   }
}
