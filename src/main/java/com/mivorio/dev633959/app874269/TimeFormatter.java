package com.mivorio.dev633959.app874269;

import java.util.Locale;

/**
 * Playback times as text: m:ss below an hour, h:mm:ss from an hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(final long millis) {
		long seconds = Math.max(millis, 0) / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
