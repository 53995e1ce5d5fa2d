package com.mivomex.laguthomasarya;

final class Audio559169$17 implements TrackInfoCallback {
	final Audio559169 audio;
	final AudioItem item;

	Audio559169$17( Audio559169 activity, AudioItem item ) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo ) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year become empty. Title and description always come from
		// the item, and the comment is always cleared.
		if ( trackInfo != null ) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.infoScrollY = 0;
		// Set before showDialog(2) is called.
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoItem = null;
		this.audio.showDialog(2);
	}
}
