/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559166$19
  implements Runnable
{
  final Audio559166 audio;

  Audio559166$19(Audio559166 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 2 is not shown here.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
