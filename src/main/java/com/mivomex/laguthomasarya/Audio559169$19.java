package com.mivomex.laguthomasarya;

import android.widget.Toast;

final class Audio559169$19 implements Runnable {
	final Audio559169 this$0;

	Audio559169$19(Audio559169 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then the failure is shown as a long toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
