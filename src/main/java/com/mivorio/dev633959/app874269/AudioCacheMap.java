package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of a cache file, by key (the audio URI). The screens' tasks read it from worker
 * threads while AudioCacheService changes it on the main thread, so the records are kept in a
 * ConcurrentHashMap. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater keep it in a file of
 * the app's files dir through load and save.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	/** Stands for "no map"; compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteCallback deleteCallback;
	public AudioCacheManager.StatusListener statusListener;
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	/**
	 * An unknown key gives a new empty item, never null.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem created = new CacheItem();
			item = items.putIfAbsent(key, created);
			return item != null ? item : created;
		}
		return item;
	}

	/**
	 * Registers the key if it is new, then tells the status listener.
	 */
	public void setState(String key, CacheItem.CacheState state) {
		obtain(key).state = state;
		AudioCacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public void setDownloaded(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setFilename(String key, String fileName) {
		obtain(key).fileName = fileName != null ? fileName : "";
	}

	/**
	 * The full path of the key's file, or "" when the key or its file name is unknown.
	 */
	public String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	public String getDirectory() {
		File dir = CachePolicy.getDirectory();
		return dir != null ? dir.getPath() : "";
	}

	/**
	 * The name the URI's file would have, after a hash of the whole key that keeps two keys with
	 * the same name apart.
	 */
	public String makeFilename(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
	}

	/**
	 * Takes in the records of other; they win over records of the same key.
	 */
	public void merge(AudioCacheMap other) {
		items.putAll(other.items);
	}

	/**
	 * Reads the map file name; a FileNotFoundException tells that it does not exist.
	 */
	static AudioCacheMap load(Context context, String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException("Unknown cache state in " + name, e);
				}
				item.cached = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}

	/**
	 * Writes a snapshot of the records to the map file name.
	 */
	void save(Context context, String name) throws IOException {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		}
	}
}
