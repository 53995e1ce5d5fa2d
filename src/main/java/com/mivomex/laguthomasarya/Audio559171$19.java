/*
 * Runs when track info can't be fetched: closes dialog 3 and shows a long toast with that message.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559171$19 implements Runnable {
   final Audio559171 audio;

   Audio559171$19(Audio559171 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // The dialog is removed before the toast appears.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
