/*
 * Once a TrackInfo arrives, fills the owner's track-info fields for one item, clears infoTask, and
 * swaps dialog 3 for dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559160$17 implements TrackInfoCallback {
	
	final Audio559160 owner;
	final AudioItem item;
	
	Audio559160$17(Audio559160 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}
}
