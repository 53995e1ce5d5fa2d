package com.mivomex.laguthomasarya;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and the shoutcast
 * field are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	/* FIELDS */

	final Audio559161 activity;
	final AudioItem item;

	/* PACKAGE CONSTRUCTOR */

	ShowTrackInfoRunnable(Audio559161 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/* PUBLIC RUN */

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;

		this.activity.pendingInfoItem = null;

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;

		/* Indicate that we're showing the Info Dialog. */

		this.activity.showingTrackInfo = true;

		/* Now show the info view. */

		this.activity.showDialog(2);
	}

}
