/*
 * Runnable that closes dialog 3, clears the pending track-info task and item, fills the track-info
 * fields from the item alone with artist, album, year and shoutcast left empty, then opens dialog
 * 2 scrolled to the top.
 */
package com.mivomex.laguthomasarya;

final class Audio559169$18 implements Runnable {
	final Audio559169 audio;
	final AudioItem item;

	Audio559169$18(final Audio559169 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.infoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
