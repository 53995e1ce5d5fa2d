/*
 * Callback for one AudioItem: a result is handed to Audio559158.showTrackInfo with that item, and
 * an error's HTML is kept in lastBadHtml.
 */
package com.mivomex.laguthomasarya;

final class Audio559158$16 implements Dialogs.AudioCallback {
   final Audio559158 audio;
   final AudioItem item;

   Audio559158$16(Audio559158 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String badHtml, int result) {
      // Only codes -3 and -1 are kept; any other error leaves lastBadHtml unchanged.
      if(result == -3 || result == -1) {
         this.audio.lastBadHtml = badHtml;
      }

   }
}
