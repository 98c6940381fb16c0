package com.mivorio.dev633959.app874269;

/**
 * Shows the track info dialog using only the item's title and description. All other fields are
 * cleared.
 */
final class AudioItemResetTask implements Runnable {

    final AudioItem item;
    final Audio448367 audio;
    AudioItemResetTask(Audio448367 host, AudioItem item) {
        audio = host;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopProgressReport();
        audio.setProgressIndicatorVisibility();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoDrawable();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
