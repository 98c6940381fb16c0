package com.mivorio.dev633959.app874269;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            Audio448356, AudioItem

final class TrackInfoListenerImpl
    implements TrackInfoListener
{

    final Audio448356 owner;
    final AudioItem item;

    TrackInfoListenerImpl(Audio448356 audio448356, AudioItem audioitem)
    {
        owner = audio448356;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo clears artist, album and
        // year so no values from an earlier track remain.
        owner.removeDialog(3);
        Audio448356.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio448356.updateTrackInfoViews(owner);
        // The flag is set before showDialog so the dialog sees the track info as showing.
        owner.showingTrackInfo = true;
        Audio448356.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
