package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559171$19 implements Runnable {
   final Audio559171 audio;

   Audio559171$19(Audio559171 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // The dialog is removed before the toast appears. A duration of 1 is the value of
      // Toast.LENGTH_LONG.
      this.audio.removeDialog(3);
      Audio559171 activity = this.audio;
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
