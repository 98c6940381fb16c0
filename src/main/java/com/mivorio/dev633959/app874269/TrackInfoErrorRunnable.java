package com.mivorio.dev633959.app874269;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            Audio448356

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio448356 owner;

    TrackInfoErrorRunnable(Audio448356 audio448356)
    {
        owner = audio448356;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast so it does not stay on screen.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
