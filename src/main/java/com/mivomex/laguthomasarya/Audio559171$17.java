/*
 * Fills the activity's track fields from a TrackInfo for the captured item, clears the pending
 * lookup state and opens dialog 2 to show them.
 */
package com.mivomex.laguthomasarya;

final class Audio559171$17 implements TrackInfoCallback {
   final Audio559171 audio;
   final AudioItem item;

   Audio559171$17(Audio559171 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.trackTitle = this.item.title;
      // A null info blanks artist, album and year, while title and description always come from
      // the item.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackYear = info.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }
      // The shoutcast field is cleared whether or not info arrived.
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // The flag is set before pendingItem is cleared and showDialog runs.
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
   }
}
