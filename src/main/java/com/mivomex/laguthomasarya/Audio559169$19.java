/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559169$19 implements Runnable {
	final Audio559169 audio;

	Audio559169$19(Audio559169 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
