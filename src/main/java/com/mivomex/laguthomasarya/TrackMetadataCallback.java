/*
 * Relays a metadata lookup's outcome to the activity. A result goes to showTrackInfo together with
 * the stored item, while an error only records its HTML, and only for codes -3 and -1.
 */
package com.mivomex.laguthomasarya;

final class TrackMetadataCallback implements Dialogs.AudioCallback
{
	/* FIELD */

	final Audio559161 activity;
	final AudioItem item;

	/* PACKAGE CONSTRUCTOR */

	TrackMetadataCallback(Audio559161 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/* PUBLIC ON RESULT */

	@Override
	public final void onResult(AudioResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	/* PUBLIC ON ERROR */

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}

}
