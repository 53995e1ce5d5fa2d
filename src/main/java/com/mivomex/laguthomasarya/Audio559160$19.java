/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559160$19 implements Runnable {
	
	final Audio559160 owner;
	
	Audio559160$19(Audio559160 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
