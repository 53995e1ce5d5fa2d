package com.mivomex.laguthomasarya;

/**
 * Callback for one item: a result shows that item's track info, while errors only record the
 * address whose status page failed.
 */
final class Audio559165$16 implements Dialogs.AudioCallback {

    final Audio559165 outer;
    final AudioItem item;

    Audio559165$16(Audio559165 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only error codes -3 and -1 keep the message
        if (code != -3 && code != -1) {
            return;
        }
        outer.lastBadHtml = message;
    }
}
