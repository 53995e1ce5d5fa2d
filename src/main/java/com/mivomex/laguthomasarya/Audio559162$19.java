/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * activity as its context.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559162$19 implements Runnable {

	final Audio559162 audio;
	
	Audio559162$19(Audio559162 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
