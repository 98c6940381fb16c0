package com.mivorio.dev633959.app874269;

import android.widget.Toast;

// Reports that the track information could not be fetched.
final class Audio448363$19 implements Runnable {
	final Audio448363 activity;

	Audio448363$19(Audio448363 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and a long toast is the only report of the failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
