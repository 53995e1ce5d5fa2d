/*
 * Relays an audio dialog's result for one AudioItem to Audio559176.access$3300, and keeps the text
 * of errors with index -3 or -1 in activity.lastBadHtml.
 */
package com.mivomex.laguthomasarya;

final class Audio559176$16 implements Dialogs.AudioCallback {

	final AudioItem item;

	final Audio559176 activity;

	@Override
	public final void onResult(final AudioResult state) {
		Audio559176.access$3300(activity, item, state);
	}

	@Override
	public final void onError(String text, int index) {
		switch (index) {
		default:
			break;

		case -3:
		case -1:
			activity.lastBadHtml = text;
			break;
		}
	}

	Audio559176$16(Audio559176 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
}
