/*
 * Shows the track info dialog for an item using only its title and artwork, with artist, album,
 * description and comment set to empty strings.
 */
package com.mivomex.laguthomasarya;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio559163 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio559163 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are reset, and dialog 2 is shown only after
        // populateTrackInfoDialog has the new values.
        audio.removeDialog(3);
        audio.resetTrackInfoDisplay();
        audio.setTrackInfoImageViewSizeAndScaleType();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoDescription = "";
        audio.infoComment = "";
        audio.infoArtwork = item.artwork;
        audio.populateTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
