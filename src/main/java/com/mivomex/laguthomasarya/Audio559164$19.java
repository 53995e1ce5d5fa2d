/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * audio object as its context.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559164$19 implements Runnable 
{
   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   Audio559164$19(final Audio559164 mainAudio)
   {
      super();
      this.audio = mainAudio;
   }

   private final Audio559164 audio;
}
