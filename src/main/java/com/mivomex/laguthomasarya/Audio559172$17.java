package com.mivomex.laguthomasarya;

// Shows the track info dialog once the track info has been got.
final class Audio559172$17 implements TrackInfoCallback {
    private final Audio559172 activity;
    private final AudioItem item;

    Audio559172$17(Audio559172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The finished task and the pending item are dropped before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, the fields are blanked so nothing is left over from an earlier
        // track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
