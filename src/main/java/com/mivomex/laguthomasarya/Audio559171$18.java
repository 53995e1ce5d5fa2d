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
      Audio559171 activity = this.audio;
      AudioItem audioItem = this.item;
      activity.trackTitle = audioItem.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      activity.trackDescription = audioItem.description;
      // The title and description are set before the scroll offset is reset, and the flag is set before
      // showDialog.
      activity.trackInfoScrollY = 0;
      activity = this.audio;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
