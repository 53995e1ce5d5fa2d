/*
 * Runnable that shows track info without lookup data: it closes dialog 3, uses the item's title
 * and description with empty artist, album and year, and opens dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559176$18 implements Runnable {

	final AudioItem item;

	final Audio559176 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio559176.access$5300(activity);
		Audio559176.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio559176.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio559176$18(Audio559176 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
}
