/*
 * Callback bound to one activity and one item. A result shows that item's track info, while an
 * error keeps its message in the activity only for codes -3 and -1.
 */
package com.mivomex.laguthomasarya;

final class Audio559169$16 implements Dialogs.AudioCallback {
	final Audio559169 audio;
	final AudioItem item;

	Audio559169$16(Audio559169 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int resultCode) {
		switch (resultCode) {
			default:
				// Any other code is ignored.
				return;
			case -3:
			case -1:
				this.audio.lastBadHtml = message;
				break;
		}
	}
}
