package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The player type stored under "player_type"; STREAM when none or an unknown one is stored.
	 */
	public static PlayerType getPlayerType(final Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
