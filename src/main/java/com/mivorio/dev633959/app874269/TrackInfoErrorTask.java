package com.mivorio.dev633959.app874269;

import android.widget.Toast;

/**
 * On failure, removes the host's dialog 3 and shows a long toast.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio448367 audio;
    TrackInfoErrorTask(Audio448367 host) {
        audio = host;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
