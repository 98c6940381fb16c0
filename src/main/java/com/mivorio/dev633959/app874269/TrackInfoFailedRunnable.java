/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev633959.app874269;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{

    final Audio448370 activity;

    TrackInfoFailedRunnable(Audio448370 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
