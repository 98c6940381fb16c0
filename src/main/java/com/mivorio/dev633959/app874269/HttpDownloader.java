package com.mivorio.dev633959.app874269;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with a blocking GET, for FileDownloader's worker thread.
 */
public final class HttpDownloader {

	public interface DownloadCallback {
		/** Called first, with 0 when the length is unknown. */
		void setTotalBytes(long totalBytes);

		/** Bytes to arrive between two onProgress calls. */
		int getUpdateThreshold();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Throws an IOException for a status other than 2xx and for a media type listed in
	 * unacceptableTypes. A download the callback stops returns quietly; no partial file is left.
	 */
	public static void download(String url, File target, String accept, Collection<String> unacceptableTypes, DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
			}
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
				throw new IOException("Unacceptable content type " + type + ": " + url);
			}
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes - reported >= callback.getUpdateThreshold()) {
						reported = bytes;
						if (callback.onProgress(bytes)) {
							return;
						}
					}
				}
				complete = true;
			} finally {
				if (!complete) {
					target.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
