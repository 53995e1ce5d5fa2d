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
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
