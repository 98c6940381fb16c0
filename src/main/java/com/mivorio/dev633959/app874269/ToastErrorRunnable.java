package com.mivorio.dev633959.app874269;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
   final Audio448354 owner;

   ToastErrorRunnable(Audio448354 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed before the toast; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
