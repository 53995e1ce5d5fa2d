package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559158$19 implements Runnable {
   final Audio559158 audio;

   Audio559158$19(Audio559158 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
