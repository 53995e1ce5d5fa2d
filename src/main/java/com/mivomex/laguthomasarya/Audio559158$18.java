/*
 * Shows dialog 2 for an item with no looked-up details. Dialog 3 is removed and the task and item
 * are cleared. Title and description come from the item, artist, album, year and shoutcast are
 * emptied, and scroll is reset to 0.
 */
package com.mivomex.laguthomasarya;

final class Audio559158$18 implements Runnable {
   final Audio559158 audio;
   final AudioItem item;

   Audio559158$18(Audio559158 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
