/*
 * Track-info callback for one AudioItem. It closes dialog 3, clears the pending metadata task and
 * item, fills the owner's track-info fields, and opens dialog 2 scrolled to the top.
 */
package com.mivomex.laguthomasarya;

final class Audio559167$17 implements TrackInfoCallback {
    final Audio559167 owner;
    final AudioItem item;

    Audio559167$17(Audio559167 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, while the title and description
        // always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
