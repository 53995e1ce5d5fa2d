package com.mivomex.laguthomasarya;

final class Audio559166$16
  implements Dialogs.AudioCallback
{
  final Audio559166 this$0;
  final AudioItem item;

  Audio559166$16(Audio559166 paramAudio559166, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio559166;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioResult paramAudioResult)
  {
    this.this$0.showTrackInfo(this.item, paramAudioResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the message. Any other code leaves lastBadHtml as it
    // was.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
