package com.mivomex.laguthomasarya;

import android.widget.Toast;

// Closes the progress dialog and tells the user the track info could not be got.
final class Audio559172$19 implements Runnable {
    private final Audio559172 activity;

    Audio559172$19(Audio559172 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
