/*
 * Takes fetched track info for an item, dismisses dialog 3, clears the pending task and item,
 * fills the activity's track info fields and shows dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559157$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio559157 audio;

	Audio559157$17(Audio559157 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}

}
