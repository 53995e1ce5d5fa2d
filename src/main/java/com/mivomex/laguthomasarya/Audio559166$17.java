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
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.item.title;
    // Without track info, the artist, album and year are cleared so values from an earlier track
    // are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    // Marked ready only after the fields are refreshed, just before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
