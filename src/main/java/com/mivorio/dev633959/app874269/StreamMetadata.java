package com.mivorio.dev633959.app874269;

/**
 * The status of a live stream as its server's /7.html page gives it. empty() is the one instance
 * that stands for "no status"; callers compare with it by reference.
 */
final class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	/** The stream status: 0 offline, any other value online. */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	/** In kbps. */
	int bitrate;
	private String songTitle = "";

	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads a SHOUTcast v1 status line, "current,status,peak,max,unique,bitrate,song title"; the
	 * title may hold commas. A line that is not one throws a RuntimeException.
	 */
	static StreamMetadata parse(final String line) {
		final String[] fields = line.split(",", 7);
		final StreamMetadata metadata = new StreamMetadata();
		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.status = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		if (fields.length > 6) {
			metadata.songTitle = fields[6];
		}
		return metadata;
	}

	String getSongTitle() {
		return songTitle;
	}
}
