package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559166$19
  implements Runnable
{
  final Audio559166 this$0;

  Audio559166$19(Audio559166 paramAudio559166)
  {
    this.this$0 = paramAudio559166;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 2 is not shown here.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
