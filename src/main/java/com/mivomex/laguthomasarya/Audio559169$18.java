package com.mivomex.laguthomasarya;

final class Audio559169$18 implements Runnable {
	final Audio559169 this$0;
	final AudioItem val$item;

	Audio559169$18(final Audio559169 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.infoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
