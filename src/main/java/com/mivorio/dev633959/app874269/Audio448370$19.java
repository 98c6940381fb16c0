package com.mivorio.dev633959.app874269;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            Audio448370, R

final class Audio448370$19
    implements Runnable
{

    final Audio448370 this$0;

    Audio448370$19(Audio448370 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
