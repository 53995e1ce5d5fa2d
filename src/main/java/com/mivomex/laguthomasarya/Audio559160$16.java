/*
 * Forwards a lookup result for one AudioItem to the owner's showTrackInfo; on error it keeps the
 * response text in lastBadHtml only for result codes -3 and -1.
 */
package com.mivomex.laguthomasarya;

final class Audio559160$16 implements Dialogs.AudioCallback {
	
	final Audio559160 owner;
	final AudioItem item;
	
	Audio559160$16(Audio559160 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult audioResult) {
		this.owner.showTrackInfo(item, audioResult);
	}
	
	@Override
	public final void onError(String response, int result) {
		switch (result) {
		case -3:
		case -1:
			this.owner.lastBadHtml = response;
			break;
		
		default:
			break;
		}
	}
}
