/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559176$19 implements Runnable {

	final Audio559176 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	Audio559176$19(Audio559176 audio) {
		activity = audio;
	}
}
