/*
 * Handles the track-info result: closes dialog 3, clears the pending task and item, fills the
 * audio's track-info fields and then shows dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559166$17
  implements TrackInfoCallback
{
  final Audio559166 audio;
  final AudioItem item;

  Audio559166$17(Audio559166 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album and year come from the result, or are blanked when it is null. Title and
    // description always come from the item, and the shoutcast field and scroll position are reset
    // either way.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingTrackItem = null;
    this.audio.showDialog(2);
  }
}
