/*
 * Track-info callback for one AudioItem: it closes dialog 3, fills the activity's track-info
 * fields from the TrackInfo, or with empty strings when that is null, takes title and description
 * from the item, marks track info as showing and opens dialog 2.
 */
package com.mivomex.laguthomasarya;

final class Audio559176$17 implements TrackInfoCallback {

	final AudioItem item;

	final Audio559176 activity;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audio559176.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio559176.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio559176.access$5500(activity);
		activity.showDialog(2);
	}

	Audio559176$17(Audio559176 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
}
