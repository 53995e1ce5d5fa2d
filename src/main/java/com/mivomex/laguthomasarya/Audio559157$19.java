/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559157$19 implements Runnable {

	final Audio559157 audio;

	Audio559157$19(Audio559157 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
