/*
 * Fills the track info fields from a TrackInfo result and shows the dialog; a null result leaves
 * artist, album and description empty, while title and artwork always come from the item.
 */
package com.mivomex.laguthomasarya;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio559163 audio;
    final AudioItem item;

    TrackInfoListener(Audio559163 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoDisplay();
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoDescription = info.description;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoDescription = "";
        }
        audio.infoComment = "";
        audio.infoArtwork = item.artwork;
        audio.populateTrackInfoDialog();
        audio.trackInfoShown = true;
        // Here the image view is sized after the dialog is populated, while ShowTrackInfoRunnable
        // sizes it before resetting the fields.
        audio.setTrackInfoImageViewSizeAndScaleType();
        audio.showDialog(2);
    }
}
