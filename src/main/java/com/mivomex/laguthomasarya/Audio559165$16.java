package com.mivomex.laguthomasarya;

/**
 * Callback for one item: a result starts playback of that item, while errors only record a
 * message.
 */
final class Audio559165$16 implements AudioResolver.AudioCallback {

    final Audio559165 outer;
    final AudioItem item;

    Audio559165$16(Audio559165 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        outer.play(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only error codes -3 and -1 keep the message
        if (code != -3 && code != -1) {
            return;
        }
        outer.lastErrorMessage = message;
    }
}
