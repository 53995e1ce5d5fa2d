/*
 * Handles track info arriving for one item: it removes dialog 3, clears the metadata task and
 * pending track, fills the outer object's info fields and shows dialog 2. Artist, album and year
 * come from the result, or are blank when it is null, while title and description come from the
 * item.
 */
package com.mivomex.laguthomasarya;

final class Audio559165$17 implements TrackInfoCallback {

    final Audio559165 outer;
    final AudioItem item;

    Audio559165$17(Audio559165 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }
}
