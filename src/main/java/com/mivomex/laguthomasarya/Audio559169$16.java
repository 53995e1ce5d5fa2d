package com.mivomex.laguthomasarya;

final class Audio559169$16 implements Dialogs.AudioCallback {
	final Audio559169 this$0;
	final AudioItem val$item;

	Audio559169$16(Audio559169 activity, AudioItem audioitem) {
		this.this$0 = activity;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String message, int resultCode) {
		// Only result codes -3 and -1 store the message in lastError. Every other code is ignored.
		switch (resultCode) {
			default:
				return;
			case -3:
			case -1:
				this.this$0.lastBadHtml = message;
				break;
		}
	}
}
