/*
 * Passes a lookup result for the captured item to showTrackInfo; errors only record the response
 * text.
 */
package com.mivomex.laguthomasarya;

final class Audio559171$16 implements Dialogs.AudioCallback {
   final Audio559171 audio;
   final AudioItem item;

   Audio559171$16(Audio559171 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only -3 and -1 store the response; -2 and others fall through to nothing.
      switch (errorCode) {
         case -3:
         case -1:
            this.audio.lastHtml = response;
         case -2:
         default:
      }
   }
}
