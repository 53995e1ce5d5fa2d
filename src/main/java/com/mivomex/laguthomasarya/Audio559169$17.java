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
		Audio559169.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// Without track info, artist, album and year become empty. Title and URL always come from
		// the item, and the comment is always cleared.
		if ( trackinfo != null ) {
			this.this$0.infoArtist = trackinfo.artist;
			this.this$0.infoAlbum = trackinfo.album;
			this.this$0.infoYear = trackinfo.year;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.url;
		Audio559169.access$5100(this.this$0);
		// Set before showDialog(2) is called.
		this.this$0.infoDialogVisible = true;
		Audio559169.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
