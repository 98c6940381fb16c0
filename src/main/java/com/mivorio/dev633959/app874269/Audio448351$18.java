package com.mivorio.dev633959.app874269;

/**
 * Shows the info dialog with only the item's title and description; every other field is blank.
 */
final class Audio448351$18 implements Runnable {
    final Audio448351 outer;
    final AudioItem item;

    Audio448351$18(Audio448351 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio448351.access$5300(outer);
        Audio448351.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio448351.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
