/*
 * Runnable that, when run, removes dialog 3 from its Audio559159 and shows the
 * unable_to_get_track_info string as a long Toast.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559159$19 implements Runnable {
   final Audio559159 audio;

   Audio559159$19(Audio559159 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed before the message shows.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
