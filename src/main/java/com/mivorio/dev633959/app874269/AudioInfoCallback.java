package com.mivorio.dev633959.app874269;

/**
 * Shows the track info dialog for one item once the lookup succeeds.
 */
final class AudioInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio448367 audio;
    AudioInfoCallback(Audio448367 host, AudioItem item) {
        audio = host;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopProgressReport();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            // Null info clears artist, album and year to empty strings rather than leaving earlier
            // values.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoDrawable();
        // The flag is set before the progress indicator is updated and the dialog is shown.
        audio.showingTrackInfo = true;
        audio.setProgressIndicatorVisibility();
        audio.showDialog(2);
    }
}
