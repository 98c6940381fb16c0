package com.mivorio.dev633959.app874269;

import android.widget.Toast;

// inner class generated to support anonymous inner class
final class Audio448352$19
implements Runnable {
    final /* synthetic */ Audio448352 this$0;


    Audio448352$19(Audio448352 audio448352) {
        this.this$0 = audio448352;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
