package com.mivomex.laguthomasarya;

// Shows the track info dialog with only the item's own title and description.
final class Audio559172$18 implements Runnable {
    private final Audio559172 activity;
    private final AudioItem item;

    Audio559172$18(Audio559172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info in the TrackInfoCallback, but the pending item is
        // dropped before the fields change.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
