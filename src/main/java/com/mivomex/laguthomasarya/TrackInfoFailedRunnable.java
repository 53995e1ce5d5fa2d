package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final Audio559173 audio;

   TrackInfoFailedRunnable(Audio559173 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      // Dialog 3 is removed first so it does not linger.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
