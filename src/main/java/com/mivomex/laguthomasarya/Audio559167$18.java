/*
 * Runnable that closes dialog 3, clears the pending task and item, and opens dialog 2 showing only
 * the item's title and description, with artist, album, year and shoutcast left empty.
 */
package com.mivomex.laguthomasarya;

final class Audio559167$18 implements java.lang.Runnable {
    final Audio559167 owner;
    final AudioItem item;

    Audio559167$18(Audio559167 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
