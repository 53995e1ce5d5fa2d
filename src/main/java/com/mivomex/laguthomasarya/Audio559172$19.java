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
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
