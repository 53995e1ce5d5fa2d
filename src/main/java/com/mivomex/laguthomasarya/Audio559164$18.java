/*
 * Opens dialog 2 for one item without fetched details: it closes dialog 3, clears the task and the
 * pending item, and keeps the item's title and description. The artist, album, year and shoutcast
 * fields are left empty.
 */
package com.mivomex.laguthomasarya;

final class Audio559164$18 implements Runnable 
{
   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingTrackInfoItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }

   Audio559164$18(final Audio559164 mainAudio, final AudioItem item)
   {
      super();
      this.audio = mainAudio;
      this.item = item;
   }

   private final Audio559164 audio;
   private final AudioItem item;
}
