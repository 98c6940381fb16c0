/*
 * Takes the tags a lookup read for one list item and copies them, with the item's own title and
 * description, into the activity's track info fields, then removes dialog 3 and shows dialog 2.
 * Null info leaves artist, album and year empty.
 */
package com.mivorio.dev633959.app874269;

final class TrackTagsListener
    implements TrackInfoListener
{

    final Audio448370 activity;
    final AudioItem item;

    TrackTagsListener(Audio448370 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // TrackInfo carries no stream status, so this line is always blanked here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The new info starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
