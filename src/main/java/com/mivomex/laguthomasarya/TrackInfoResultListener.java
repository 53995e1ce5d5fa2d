/*
 * Receives the result of a track info request: a result goes to showTrackInfo for the item, an
 * error with cause -1 or -3 records the path in lastBadHtml, and other causes are ignored.
 */
package com.mivomex.laguthomasarya;

final class TrackInfoResultListener implements Dialogs.ResultListener {
   final Audio559173 audio;
   final AudioItem item;

   TrackInfoResultListener(Audio559173 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String path, int cause) {
      if (cause == -3 || cause == -1)
         audio.lastBadHtml = path;
   }

   @Override
   public final void onResult(AudioResult result) {
      audio.showTrackInfo(item, result);
   }
}
