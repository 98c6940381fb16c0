package com.mivorio.dev633959.app874269;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            TrackInfoListener, Audio448370, TrackInfo, AudioItem

final class Audio448370$17
    implements TrackInfoListener
{

    final Audio448370 this$0;
    final AudioItem val$item;

    Audio448370$17(Audio448370 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fills the track info fields from the item and the info, then shows dialog 2 after removing
     * dialog 3. A null info blanks artist, album and year so that earlier values are not kept.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
