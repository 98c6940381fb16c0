package com.mivorio.dev633959.app874269;

/**
 * The cache record of one audio item: its state, whether its complete file is kept in the cache
 * folder, that file's bare name and the saved progress.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean cached;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
