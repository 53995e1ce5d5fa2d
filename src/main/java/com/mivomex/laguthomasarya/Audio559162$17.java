/*
 * When track info arrives, closes dialog 3, clears the pending task and item, fills the activity's
 * track-info fields from the item and the info, resets the scroll and shows dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559162$17 implements TrackInfoCallback {
	final Audio559162 audio;
	final AudioItem item;
	
	Audio559162$17(Audio559162 audio, AudioItem _item) {
		this.audio = audio;
		this.item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.pendingInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else {
			// A null result still opens the dialog, with blank artist, album and year fields.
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
