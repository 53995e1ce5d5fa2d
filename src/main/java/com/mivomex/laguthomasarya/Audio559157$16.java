/*
 * Audio lookup callback: a result opens the track info for the item, and only error causes -3 and
 * -1 store the path in lastBadHtml.
 */
package com.mivomex.laguthomasarya;

final class Audio559157$16 implements Dialogs.AudioCallback {

	final Audio559157 audio;
	final AudioItem item;

	Audio559157$16(Audio559157 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String path, int cause) {
		if (cause != -3 && cause != -1) {
			return;
		}

		this.audio.lastBadHtml = path;
	}

}
