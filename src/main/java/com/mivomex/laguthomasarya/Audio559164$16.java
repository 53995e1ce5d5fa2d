/*
 * Callback tied to one audio item: a result is shown as that item's track info, and for response
 * code -3 or -1 the error HTML is stored on the audio object.
 */
package com.mivomex.laguthomasarya;

final class Audio559164$16 implements Dialogs.AudioCallback 
{
   @Override
   public final void onResult(AudioResult result) {
      audio.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int responseCode)
   {
      if ((responseCode == -3) || (responseCode == -1))
      {
         audio.lastBadHtml = html;
      }
   }
   
   Audio559164$16(final Audio559164 mainAudio, final AudioItem item)
   {
      super();
      this.audio = mainAudio;
      this.item = item;
   }

   private final Audio559164 audio;
   private final AudioItem item;
}// end inner audio Listener class
