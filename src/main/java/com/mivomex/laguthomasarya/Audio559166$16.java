package com.mivomex.laguthomasarya;

final class Audio559166$16
  implements Dialogs.AudioCallback
{
  final Audio559166 audio;
  final AudioItem item;

  Audio559166$16(Audio559166 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String path, int cause)
  {
    // Only error codes -3 and -1 record the message. Any other code leaves lastBadHtml as it
    // was.
    if ((cause == -3) || (cause == -1))
      this.audio.lastBadHtml = path;
  }
}
