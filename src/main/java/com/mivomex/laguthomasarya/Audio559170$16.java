/*
 * Error and result callback for one AudioItem: it passes results to showTrackInfo and stores the
 * message in lastBadHtml for codes -3 and -1.
 */
package com.mivomex.laguthomasarya;

final class Audio559170$16 implements Dialogs.AudioCallback {

	final Audio559170 outer;
	final AudioItem item;

	Audio559170$16(final Audio559170 audio, final AudioItem item1) {
		outer=audio; item = item1;
	}

	@Override
	public final void onError(String s, int i) {

		if(i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}

	@Override
	public final void onResult(AudioResult trackInfoResult) {
		outer.showTrackInfo(item, trackInfoResult); 
	}

}
