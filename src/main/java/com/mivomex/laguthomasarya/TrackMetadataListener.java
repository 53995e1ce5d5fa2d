/*
 * Passes a metadata result to the activity's onTrackMetadataAvailable together with its item, and
 * on an error records the failing filename for some result codes.
 */
package com.mivomex.laguthomasarya;

final class TrackMetadataListener implements Dialogs.AudioCallback {
    final Audio559163 audio;
    final AudioItem item;

    TrackMetadataListener(Audio559163 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        audio.onTrackMetadataAvailable(item, result);
    }

    @Override
    public final void onError(String filename, int resultCode) {
        // Only -3 and -1 record the filename; any other code is ignored and leaves errorFilename
        // as it was.
        switch (resultCode) {
            case -3:
            case -1:
                audio.errorFilename = filename;
                break;
        }
    }
}
