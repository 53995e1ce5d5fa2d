package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final Audio559173 this$0;

   TrackInfoFailedRunnable(Audio559173 thiz) {
      this$0 = thiz;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      // Dialog 3 is removed first so it does not linger.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
