/*
 * Completes a track-info request for one item by closing dialog 3 and clearing the running task
 * and the pending item. It fills the audio object's track-info fields: title and description from
 * the item, and artist, album and year from the result, or empty strings when the result is null.
 * It then resets the scroll position and opens dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559164$17 implements TrackInfoCallback 
{
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) 
   {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // The fields are set before showDialog, so the dialog sees the new values.
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingTrackInfoItem = null;
      audio.showDialog(2);
   }

   Audio559164$17(final Audio559164 mainAudio, final AudioItem item)
   {
      super();
      this.audio = mainAudio;
      this.item = item;
   }
   
   private final Audio559164 audio;
   private final AudioItem item;
}// end inner audio Listener class
