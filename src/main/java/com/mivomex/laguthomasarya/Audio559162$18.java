/*
 * Runnable that opens dialog 2 without fetched metadata. It closes dialog 3, clears the pending
 * task and item, takes the title and description from the item, blanks the artist, album, year and
 * shoutcast fields, and resets the scroll.
 */
package com.mivomex.laguthomasarya;

final class Audio559162$18 implements Runnable {
	final Audio559162 audio;
	final AudioItem item;
	
	Audio559162$18(Audio559162 audio, AudioItem _item) {
		this.audio = audio;
		this.item = _item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingInfoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
