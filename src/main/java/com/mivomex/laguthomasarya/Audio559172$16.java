package com.mivomex.laguthomasarya;

// Passes the audio result, or the HTML of a failed request, on to the activity.
final class Audio559172$16 implements Dialogs.AudioCallback {
    private final Audio559172 activity;
    private final AudioItem item;

    Audio559172$16(Audio559172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        this.activity.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onError(String html, int what) {
        // Only codes -3 and -1 keep the HTML; any other code is ignored.
        if (what != -3 && what != -1) {
            return;
        }
        this.activity.lastBadHtml = html;
    }
}
