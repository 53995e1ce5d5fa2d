package com.mivomex.laguthomasarya;

final class Audio559166$18
  implements Runnable
{
  final Audio559166 this$0;
  final AudioItem item;

  Audio559166$18(Audio559166 paramAudio559166, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559166;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same outcome as the null-info path of Audio559166$17. The title and description come from
    // the item, and every other field is cleared.
    this.this$0.removeDialog(3);
    Audio559166.stopRefreshSpinner(this.this$0);
    Audio559166.stopBlinking(this.this$0);
    this.this$0.trackTitle = this.item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.item.description;
    Audio559166.refreshTrackInfo(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
