/*
 * Reads the title, artist, album and year tags of a remote track off the UI thread and passes
 * them, or null when reading fails, to the listener.
 */
package com.mivorio.dev633959.app874269;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its URL.
 */
final class RemoteInfoLoader extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteInfoLoader(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read; a RuntimeException from the source or from reading the
			// tags yields null.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
