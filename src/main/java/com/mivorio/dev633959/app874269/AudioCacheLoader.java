package com.mivorio.dev633959.app874269;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME and leaves the map in AudioCacheService's caches under that
 * name before it answers LOADED; a missing file answers FILE_NOT_FOUND, an unreadable one ERROR.
 * Every answer carries FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
