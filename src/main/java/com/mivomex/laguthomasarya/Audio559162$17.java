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
		Audio559162.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio559162.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio559162.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
