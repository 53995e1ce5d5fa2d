package com.mivomex.laguthomasarya;

/**
 * Bridges a dialog result back to Audio559173 for the captured item.
 */
final class TrackInfoResultListener implements Dialogs.ResultListener {
   final Audio559173 this$0;
   final AudioItem val$item;

   TrackInfoResultListener(Audio559173 thiz, AudioItem audioitem) {
      this$0 = thiz;
      val$item = audioitem;
   }

   @Override
   public final void onError(String s, int i) {
      // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
      if (i == -3 || i == -1)
         this$0.lastBadHtml = s;
   }

   @Override
   public final void onResult(AudioResult audioresult) {
      this$0.showTrackInfo(val$item, audioresult);
   }
}
