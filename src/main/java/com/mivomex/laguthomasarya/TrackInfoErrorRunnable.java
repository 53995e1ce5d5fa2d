/*
 * Dismisses the activity's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	/* FIELD */

	final Audio559161 activity;

	/* PACKAGE CONSTRUCTOR */

	TrackInfoErrorRunnable(Audio559161 activity) {
		this.activity = activity;
	}

	/* PUBLIC RUN */

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
