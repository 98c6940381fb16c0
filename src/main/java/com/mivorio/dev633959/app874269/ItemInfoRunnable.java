/*
 * Shows an item's own text as the screen's track info: run clears the screen's info task and info
 * item, fills the info fields from this item, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev633959.app874269;

final class ItemInfoRunnable
    implements Runnable
{

    final Audio448370 activity;
    final AudioItem item;

    ItemInfoRunnable(Audio448370 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // The item supplies only title and description; the other fields are blanked so values set
        // for an earlier track do not show with this one.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
