package com.mivomex.laguthomasarya;

final class Audio559169$17 implements TrackInfoCallback {
	final Audio559169 this$0;
	final AudioItem val$item;

	Audio559169$17( Audio559169 activity, AudioItem audioitem ) {
		this.this$0 = activity;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo ) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without track info, artist, album and year become empty. Title and description always come from
		// the item, and the comment is always cleared.
		if ( trackinfo != null ) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.infoScrollY = 0;
		// Set before showDialog(2) is called.
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
