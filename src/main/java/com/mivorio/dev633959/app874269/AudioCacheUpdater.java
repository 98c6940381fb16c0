package com.mivorio.dev633959.app874269;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY saved at PATH, in the cache file
 * AUDIO_CACHE_FILENAME that is not the current one, and answers SAVED or ERROR with all the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started as a foreground
 * service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(AudioCacheSaver.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.PATH");
		String result = "ERROR";
		if ("com.mivorio.dev633959.app874269.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) && key != null && path != null) {
			try {
				// The live map of that file if there is one, else its saved copy, else a new file.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setDownloaded(key, true);
				map.setFilename(key, new File(path).getName());
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
