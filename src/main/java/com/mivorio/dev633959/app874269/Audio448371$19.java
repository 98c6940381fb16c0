package com.mivorio.dev633959.app874269;

import android.widget.Toast;

final class Audio448371$19 implements Runnable {
	final Audio448371 owner;

	Audio448371$19(final Audio448371 owner) {
			this.owner = owner;
	}

	@Override
	public final void run() {
			// Dismisses dialog 3 and reports failure with a toast instead of showing dialog 2.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
