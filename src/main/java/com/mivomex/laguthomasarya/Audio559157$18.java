/*
 * Opens the track info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast empty, after dismissing dialog 3 and clearing the pending task and
 * item.
 */
package com.mivomex.laguthomasarya;

final class Audio559157$18 implements Runnable {

	final Audio559157 audio;
	final AudioItem item;

	Audio559157$18(Audio559157 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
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
