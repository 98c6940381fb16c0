/*
 * Runs SetRingtoneService directly with the extras a screen sends (item, asset folder, ringtone
 * type) and reads the outcome: the local broadcast, the copied bytes in the public folder, the
 * LegacyMediaStore row and the system default sound URI. The receiver registered in setUp collects
 * RINGTONE_SET and ERROR broadcasts, and setSound expects exactly one per run. The tests set an
 * asset as each sound type, copy a file from a loopback HTTP server, and check refusals of an HTTP
 * error, a live stream and a missing write-settings permission.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts SetRingtoneService with the intent the screens send and reads the outcome where the device
 * keeps it: the public folders, MediaStore's rows and the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The service's action and extra names all start with this prefix; the error-message extra
	 * uses a different one.
	 */
	private static final String PREFIX = "com.mivorio.dev633959.app874269.SetRingtoneService.";
	private Application context;
	private HttpServer server;
	private LegacyMediaStore mediaStore;
	/**
	 * Filled on the main thread by the receiver and drained by setSound, one intent per run.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A filter must contain every category an intent carries. Adding the default category lets
		// broadcasts that carry it match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
	}

	/**
	 * The host's MediaStore as an app targeting SDK 28 sees it: rows name their file in _data.
	 * Robolectric's own media provider follows scoped storage, where _data is read-only.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		private SQLiteDatabase database;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider starts empty and its data
			// is gone at close.
			database = SQLiteDatabase.create(null);
			// The columns cover what the service writes and what the tests read back.
			database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
					+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// With _id as INTEGER PRIMARY KEY, the row id returned is the _id; an insert giving
			// _id 3 returns the URI ending in /3. insertOrThrow throws SQLException when the
			// insert fails.
			return ContentUris.withAppendedId(uri, database.insertOrThrow("audio", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Every URI maps to the one audio table, so only the selection decides which rows go.
			return database.delete("audio", selection, selectionArgs);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return database.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Any update the code under test attempts fails the test.
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public void shutdown() {
			database.close();
		}
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		mediaStore.shutdown();
		// Only the remote-file test starts a server.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Does what a screen's startService leads to, and lets the broadcasts arrive. */
	private Intent setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs onHandleIntent on the test thread, so the file copy and settings write
		// are done when it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		// LocalBroadcastManager delivers through the main looper, so idling it is what fills
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		// Removing the intent leaves the list empty for the next call's count.
		assertEquals(1, broadcasts.size());
		return broadcasts.remove(0);
	}

	/** The one MediaStore row of a file, which must be the default sound of the type. */
	private ContentValues registeredRow(File file, int ringtoneType) {
		ContentValues row = new ContentValues();
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()}, null)) {
			// Exactly one row per path: a second row would mean the earlier registration was not
			// replaced.
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
		}
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
		// The default must be EXTERNAL_CONTENT_URI with this row's _id appended.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getAsLong("_id")), uri);
		return row;
	}

	@Test
	public void setsAnAssetAsTheDefaultSoundOfEachType() throws Exception {
		// Read relative to the project directory, as the expected bytes of every copy.
		byte[] bell = Files.readAllBytes(Paths.get("src/main/assets/Audio448352/bell.ogg"));
		// Each entry holds the RingtoneManager type as text (1 ringtone, 2 notification, 4 alarm),
		// its public folder and the flag column that must be 1.
		String[][] types = {{"1", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
				{"2", Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
				{"4", Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
		AudioItem item = new AudioItem("bell.ogg", "Bell", null, AudioItem.TrackType.ASSET);
		for (String[] type : types) {
			int ringtoneType = Integer.parseInt(type[0]);
			assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "Audio448352", ringtoneType).getAction());

			File copy = new File(Environment.getExternalStoragePublicDirectory(type[1]), "bell.ogg");
			assertArrayEquals(type[1], bell, Files.readAllBytes(copy.toPath()));
			ContentValues row = registeredRow(copy, ringtoneType);
			assertEquals("Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			assertEquals(type[2], "1", row.getAsString(type[2]));
			assertEquals("0", row.getAsString(MediaStore.Audio.AudioColumns.IS_MUSIC));
		}
		// setting the same file again replaces its row
		setSound(item, "Audio448352", RingtoneManager.TYPE_ALARM);
		// registeredRow's count check proves the second alarm run left a single row for the file.
		registeredRow(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.ogg"), RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void copiesARemoteFileAndRefusesAnHttpError() throws Exception {
		final byte[] hum = Files.readAllBytes(Paths.get("src/main/assets/Audio448352/hum.ogg"));
		// Port 0 takes a free port, and the loopback address keeps the server local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only hum.ogg has a handler, so gone.ogg under /tones/ gets the server's 404.
		server.createContext("/tones/hum.ogg", exchange -> {
			exchange.sendResponseHeaders(200, hum.length);
			exchange.getResponseBody().write(hum);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/tones/";
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);

		Intent result = setSound(new AudioItem(url + "hum.ogg", "Hum", null, AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
		assertArrayEquals(hum, Files.readAllBytes(new File(folder, "hum.ogg").toPath()));
		registeredRow(new File(folder, "hum.ogg"), RingtoneManager.TYPE_NOTIFICATION);

		result = setSound(new AudioItem(url + "gone.ogg", "Gone", null, AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "ERROR", result.getAction());
		assertEquals("Unable to set the notification sound", result.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE"));
		// The failed download must leave no partial file, and the earlier hum.ogg stays the
		// notification default.
		assertFalse(new File(folder, "gone.ogg").exists());
		registeredRow(new File(folder, "hum.ogg"), RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void refusesALiveStreamAndAMissingWriteSettingsPermission() {
		Intent result = setSound(new AudioItem("http://localhost:8000/live", "Live", null, AudioItem.TrackType.LIVE), null, RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", result.getAction());
		assertEquals("A live stream cannot be used as alarm sound", result.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE"));

		// Denying the app-op must make the service send the same text the screen shows as its
		// prompt.
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		result = setSound(new AudioItem("bell.ogg", "Bell", null, AudioItem.TrackType.ASSET), "Audio448352", RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", result.getAction());
		assertEquals(context.getString(R.string.write_settings_permission_request), result.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE"));

		// Neither refusal may copy a file or change the alarm default.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.ogg").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
