/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559170$19 implements Runnable {

	final Audio559170 outer;

	Audio559170$19(final Audio559170 audio) {
		outer=audio; 
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
