package com.mivomex.laguthomasarya;

final class Audio559166$17
  implements TrackInfoCallback
{
  final Audio559166 this$0;
  final AudioItem item;

  Audio559166$17(Audio559166 paramAudio559166, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559166;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio559166.stopRefreshSpinner(this.this$0);
    this.this$0.trackTitle = this.item.title;
    // Without track info, the artist, album and year are cleared so values from an earlier track
    // are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.item.description;
    Audio559166.refreshTrackInfo(this.this$0);
    // Marked ready only after the fields are refreshed, just before dialog 2 is shown.
    this.this$0.trackInfoReady = true;
    Audio559166.stopBlinking(this.this$0);
    this.this$0.showDialog(2);
  }
}
