package com.mivomex.laguthomasarya;

/**
 * Fills the activity's track-info fields and then shows dialog 2 once the lookup returns.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback
{
	/* FIELDS */

	final Audio559161 activity;
	final AudioItem item;

	/* PACKAGE CONSTRUCTOR */

	TrackInfoReadyCallback(Audio559161 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/* PUBLIC ON TRACK INFO LOADED */

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;

		/*  Populate all of our object's data fields. */

		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		/* Update the Views in the UI. */

		this.activity.trackInfoScrollY = 0;

		/* Indicate that we're showing the Info Dialog. */

		this.activity.showingTrackInfo = true;

		/* Now show the info view. */

		this.activity.pendingInfoItem = null;
		// The fields and views are updated before the dialog is shown, so it opens with the new
		// values.
		this.activity.showDialog(2);

	}

}
