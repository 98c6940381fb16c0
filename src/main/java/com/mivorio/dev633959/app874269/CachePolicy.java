package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the offline cache can be used, and whether queued downloads may start now.
 * AudioCacheService hands in its context when it is created; until then there is no cache.
 */
public final class CachePolicy {

	private static volatile Context context;

	static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/**
	 * The folder of the downloaded audio, "audio_cache" in the app's files dir; null before init.
	 */
	static File getDirectory() {
		Context ctx = context;
		return ctx != null ? new File(ctx.getFilesDir(), "audio_cache") : null;
	}

	/**
	 * The cache folder exists or can be made.
	 */
	public static boolean isCacheAvailable() {
		File dir = getDirectory();
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	/**
	 * A network is connected.
	 */
	public static boolean isAutoDownloadAllowed() {
		Context ctx = context;
		ConnectivityManager cm = ctx != null ? (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
