package com.mivomex.laguthomasarya;

final class Audio559171$18 implements Runnable {
   final Audio559171 audio;
   final AudioItem item;

   Audio559171$18(Audio559171 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows the same dialog as the info callback, but with artist, album, year and
      // shoutcast left blank.
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      // The title and description are set before the scroll offset is reset, and the flag is set before
      // showDialog.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
