/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559167$19 implements java.lang.Runnable {
    final Audio559167 owner;

    Audio559167$19(Audio559167 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
