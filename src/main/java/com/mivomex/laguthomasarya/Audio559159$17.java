/*
 * Fills the Audio559159 track-info fields from the item and the lookup, then shows dialog 2, after
 * removing dialog 3 and ending the request through finishTrackInfoRequest.
 */
package com.mivomex.laguthomasarya;

final class Audio559159$17 implements TrackInfoCallback {
   final Audio559159 audio;
   final AudioItem item;

   Audio559159$17(Audio559159 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio559159.finishTrackInfoRequest(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null lookup gives empty artist, album and year; shoutcast is emptied in every case.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Views are refreshed only once every field is set, and prepareTrackInfoDialog runs after
      // showingTrackInfo is true, just before showDialog(2).
      Audio559159.updateTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      Audio559159.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
   }
}
