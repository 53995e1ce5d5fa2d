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
		Audio559169.access$5300(this.this$0);
		Audio559169.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.url;
		Audio559169.access$5100(this.this$0);
		this.this$0.infoDialogVisible = true;
		this.this$0.showDialog(2);
	}
}
