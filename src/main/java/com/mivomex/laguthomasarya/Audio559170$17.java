/*
 * Receives fetched track info for one item, closes dialog 3, clears the pending fetch, fills the
 * outer activity's track info fields and opens dialog 2. With a null result artist, album and year
 * become empty, while title and description always come from the item and the scroll position
 * resets to the top.
 */
package com.mivomex.laguthomasarya;

/*
 * shows the track info dialog once the track info has been fetched
 */
final class Audio559170$17 implements TrackInfoCallback {

	final Audio559170 outer;
	final AudioItem item;

	Audio559170$17(final Audio559170 audio, final AudioItem item1) {
		outer=audio; item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult) {
		outer.removeDialog(3);
		outer.metadataTask = null;

		outer.trackInfoTitle = item.title;
		if(trackInfoResult !=null) {
			outer.trackInfoArtist = trackInfoResult.artist;
			outer.trackInfoAlbum = trackInfoResult.album;
			outer.trackInfoYear = trackInfoResult.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackItem = null;
		outer.showDialog(2); // track info
	}

}
