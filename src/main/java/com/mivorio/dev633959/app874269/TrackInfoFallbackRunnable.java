package com.mivorio.dev633959.app874269;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            Audio448356, AudioItem

final class TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio448356 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio448356 audio448356, AudioItem audioitem)
    {
        owner = audio448356;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as TrackInfoListenerImpl but with no metadata. Here
        // prepareTrackInfoDialog runs before the fields are filled in.
        owner.removeDialog(3);
        Audio448356.resetTrackInfoState(owner);
        Audio448356.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio448356.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
