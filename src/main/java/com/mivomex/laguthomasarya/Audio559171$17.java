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
      // The dialog is removed before the fields are filled in and dialog 2 is shown.
      this.audio.removeDialog(3);
      Audio559171.access$5300(this.audio);
      Audio559171 activity = this.audio;
      AudioItem audioItem = this.item;
      activity.trackTitle = audioItem.title;
      // Without track info, artist, album and year become empty strings rather than null.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackYear = info.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      activity = this.audio;
      // The shoutcast field is always cleared, whether or not info was supplied.
      activity.trackShoutcast = "";
      activity.trackDescription = this.item.description;
      Audio559171.access$5100(activity);
      activity = this.audio;
      // The flag is set before access$5500 and showDialog run.
      activity.showingTrackInfo = true;
      Audio559171.access$5500(activity);
      this.audio.showDialog(2);
   }
}
