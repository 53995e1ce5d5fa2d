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
		Audio559160.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always empty for items handled here.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio559160.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio559160.access$5500(this.owner);
		// Dialog 3 is removed first, then dialog 2 is shown with the fields just set.
		this.owner.showDialog(2);
	}
}
