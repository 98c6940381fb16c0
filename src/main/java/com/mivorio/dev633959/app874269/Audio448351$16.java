package com.mivorio.dev633959.app874269;

/**
 * Passes metadata fetched for this item on to the activity.
 */
final class Audio448351$16 implements MetadataFetcher.Listener {
    final Audio448351 outer;
    final AudioItem item;

    Audio448351$16(Audio448351 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metaData) {
        Audio448351.access$3300(outer, item, metaData);
    }

    @Override
    public final void onStatus(String s, int metadataType) {
        // Only types -3 and -1 replace the status text; others are ignored.
        switch (metadataType) {
            case -3:
            case -1:
                outer.statusText = s;
                break;
        }
    }
}
