package com.mivorio.dev633959.app874269;

final class Audio448351$19 implements Runnable {
    final Audio448351 outer;

    Audio448351$19(Audio448351 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
