package com.mivorio.dev633959.app874269;

final class Audio448351$17 implements TrackInfoListener {
    final Audio448351 outer;
    final AudioItem item;

    Audio448351$17(Audio448351 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Swaps dialog 3 for dialog 2, filling the info fields first.
        outer.removeDialog(3);
        Audio448351.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio448351.access$5100(outer);
        outer.trackInfoShown = true;
        Audio448351.access$5500(outer);
        outer.showDialog(2);
    }
}
