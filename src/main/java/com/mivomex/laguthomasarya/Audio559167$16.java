/*
 * Callback for one AudioItem that passes a successful result to the owner's showTrackInfo and, for
 * failure codes -1 and -3 only, stores the error text in owner.lastBadHtml.
 */
package com.mivomex.laguthomasarya;

final class Audio559167$16 implements Dialogs.AudioCallback {
    final Audio559167 owner;
    final AudioItem item;

    Audio559167$16(Audio559167 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult meta) {
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String messageOrHtml, int failureCode) {
        if (failureCode != -1 && failureCode != -3)
            return;
        owner.lastBadHtml = messageOrHtml;
    }
}
