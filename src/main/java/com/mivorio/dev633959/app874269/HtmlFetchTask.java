package com.mivorio.dev633959.app874269;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Reads the status page /7.html of a live stream's server (SHOUTcast v1) into a StreamMetadata.
 */
final class HtmlFetchTask extends TrackInfoTask<String, StreamMetadata> {
	/**
	 * Gets one onResult per run that is not cancelled: the status, or StreamMetadata.empty() followed
	 * by onError when there is none.
	 */
	interface ResultListener {
		void onResult(StreamMetadata metadata);

		/**
		 * Gets the URL the task ran with and why it failed: -1 the page is not a status line, -3 the
		 * host is unknown or the URL invalid (neither is worth asking again), -2 an I/O failure.
		 */
		default void onError(String url, int code) {
		}
	}

	private static final int TIMEOUT = 10000;
	private static final int MAX_LENGTH = 4096;

	private final ResultListener listener;
	private String url;
	private int errorCode;

	HtmlFetchTask(final ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(final String... urls) {
		url = urls[0];
		try {
			final HttpURLConnection connection =
					(HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// A v1 server sends the page only to browsers; any other agent gets the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final InputStream in = connection.getInputStream();
					final byte[] page = new byte[MAX_LENGTH];
					int length = 0;
					for (int n; length < MAX_LENGTH && (n = in.read(page, length, MAX_LENGTH - length)) > 0; ) {
						length += n;
					}
					return StreamMetadata.parse(
							new String(page, 0, length, "UTF-8").replaceAll("<[^>]*>", "").trim());
				}
			} finally {
				connection.disconnect();
			}
			errorCode = -1;
		} catch (MalformedURLException | UnknownHostException e) {
			errorCode = -3;
		} catch (IOException e) {
			errorCode = -2;
		} catch (RuntimeException e) {
			errorCode = -1;
		}
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(final StreamMetadata metadata) {
		listener.onResult(metadata);
		if (metadata == StreamMetadata.empty()) {
			listener.onError(url, errorCode);
		}
	}
}
