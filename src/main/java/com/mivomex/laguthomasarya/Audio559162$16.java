/*
 * Callback that passes a fetched AudioResult to showTrackInfo for the captured item. On error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivomex.laguthomasarya;

final class Audio559162$16 implements Dialogs.AudioCallback {
	final Audio559162 audio;
	final AudioItem item;
	
	Audio559162$16(Audio559162 audio, AudioItem _item) {
		this.audio = audio;
		this.item = _item;
	}

	@Override
	public final void onResult(AudioResult metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String html, int messageId) {
		if (messageId == -3
			|| messageId == -1) this.audio.lastBadHtml = html;
	}
}
