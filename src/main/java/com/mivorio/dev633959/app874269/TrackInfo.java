package com.mivorio.dev633959.app874269;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file that the track info dialog shows; a tag the file lacks is null.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	/**
	 * Reads the tags of the data source the retriever was given.
	 */
	TrackInfo(final MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
