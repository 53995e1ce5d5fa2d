/*
 * Shows dialog 2 with only the item's title and description. It first closes dialog 3, clears the
 * pending task and item, blanks every other track-info field and resets the scroll position.
 */
package com.mivomex.laguthomasarya;

final class Audio559166$18
  implements Runnable
{
  final Audio559166 audio;
  final AudioItem item;

  Audio559166$18(Audio559166 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingTrackItem = null;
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
