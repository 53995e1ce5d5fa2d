/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. It then removes dialog 3 and shows dialog 2 with the scroll position reset to
 * 0.
 */
package com.mivomex.laguthomasarya;

final class Audio559160$18 implements Runnable {
	
	final Audio559160 owner;
	final AudioItem item;
	
	Audio559160$18(Audio559160 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.trackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
