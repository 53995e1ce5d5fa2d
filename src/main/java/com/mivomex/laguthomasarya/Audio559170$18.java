/*
 * Shows dialog 2 for an item without fetched metadata. It closes dialog 3, clears the pending task
 * and item, fills only title and description from the item, and leaves artist, album, year and
 * shoutcast empty.
 */
package com.mivomex.laguthomasarya;

final class Audio559170$18 implements Runnable {

	final Audio559170 outer;
	final AudioItem item;

	Audio559170$18(final Audio559170 audio, final AudioItem item1) {
		outer=audio; item = item1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info
	}

}
