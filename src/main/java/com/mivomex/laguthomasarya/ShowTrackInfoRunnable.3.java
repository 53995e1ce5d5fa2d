/*
 * Swaps dialog 3 for dialog 2 on the given Audio559173 after stopping the blink and refreshing the
 * adapter. The track info shows only the item's title and description, with artist, album, year
 * and shoutcast set to empty strings.
 */
package com.mivomex.laguthomasarya;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio559173 audio;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio559173 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.stopBlink();
      audio.refreshAdapter();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfo();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
