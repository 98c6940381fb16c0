package com.mivorio.dev633959.app874269;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public folder
 * of that type, registers the copy in MediaStore and hands its uri to RingtoneManager. One request
 * at a time on the IntentService worker thread; the outcome goes out as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", -1);
		String directory;
		String column;
		int typeNameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				typeNameId = R.string.alarm_sound;
				break;
			default:
				this.broadcastError(getString(R.string.error_invalid_parameters));
				return;
		}
		String typeName = getString(typeNameId);
		// The screens refuse a live stream too; it has no end, so it is never copied.
		if (item.type.isLiveStream()) {
			this.broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		// Settings.System.canWrite exists only from API 23; earlier versions count as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
			this.broadcastError(getString(R.string.write_settings_permission_request));
			return;
		}
		Uri uri = null;
		try {
			File file = this.copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(directory));
			uri = this.register(file, item.title, column);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		if (uri == null) {
			this.broadcastError(getString(R.string.unable_to_set_sound, typeName));
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		Intent setIntent = new Intent("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET");
		setIntent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(setIntent);
	}

	/**
	 * Copies the track's bytes into the folder under the uri's last segment, so the extension stays.
	 */
	private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		try (InputStream in = this.openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		return file;
	}

	/**
	 * An asset lives at folder/uri when the playlist has a folder; a remote file is fetched from its
	 * URL, and an HTTP error status throws.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		return connection.getInputStream();
	}

	/**
	 * Replaces any row for the same file, so setting a track again leaves one entry. Returns the new
	 * row's uri, or null when MediaStore refused it.
	 */
	private Uri register(File file, String title, String column) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1)));
		values.put(column, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE", message);
		this.broadcastManager.sendBroadcast(intent);
	}
}
