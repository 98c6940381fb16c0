/*
 * Lists the cache calls a bound client makes: lookups by key, setters for a record's progress,
 * state and downloaded flag, choosing or loading a map file, and queueing, cancelling or deleting
 * downloads.
 */
package com.mivorio.dev633959.app874269;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers its bound clients. A key is the URI of an audio item.
 */
public interface AudioCacheManager {

	/**
	 * AudioCacheMap.setState calls it after each state change, on the changing thread.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean isRegistered(String key);

	boolean isInCache(String key);

	CacheItem getCacheItem(String key);

	String getCachePath(String key);

	void setItemProgress(String key, int percent);

	void setItemState(String key, CacheItem.CacheState state);

	void setItemFlag(String key, boolean downloaded);

	void setCurrentFile(String file);

	void requestLoad(String file);

	boolean download(String uri);

	boolean enqueueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String uri);

	boolean deleteCache(String key);
}
