package com.mivorio.dev633959.app874269;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            Audio448370, AudioItem

final class Audio448370$18
    implements Runnable
{

    final Audio448370 this$0;
    final AudioItem val$item;

    Audio448370$18(Audio448370 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
