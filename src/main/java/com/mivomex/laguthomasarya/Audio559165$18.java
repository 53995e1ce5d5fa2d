/*
 * Fallback that opens dialog 2 for one item without fetched metadata. It removes dialog 3, clears
 * the metadata task and pending track, and takes title and description from the item, leaving
 * artist, album, year and shoutcast blank.
 */
package com.mivomex.laguthomasarya;

final class Audio559165$18 implements Runnable {

    final Audio559165 outer;
    final AudioItem item;

    Audio559165$18(Audio559165 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
