/*
 * Parameterized Robolectric tests that launch each screen from ScreenOpenTest.screens(), build a
 * row's context menu the way a long press does, and pick entries by their menu group. The sound
 * test goes through the write-settings prompt, an optional storage rationale and the runtime
 * storage request before SetRingtoneService may start. It then checks that the system default
 * sound points at a MediaStore row for the copied file, and the share test checks the send intent.
 * setUp mounts external storage and installs LegacyMediaStore before the screen launches, and
 * tearDown shuts both down.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * S6 and S7 on each screen, through a row's context menu: set a track as ringtone, notification or
 * alarm sound through the write-settings and storage prompts and SetRingtoneService, refuse a live
 * stream; share a track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenSoundAndShareTest {
	/**
	 * The "{0}" pattern names each run after its screen string, so a failure shows which screen
	 * broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenOpenTest.screens();
	}

	private final String screen;
	private ScreenHost host;
	private SetRingtoneServiceTest.LegacyMediaStore mediaStore;
	private Activity activity;

	public ScreenSoundAndShareTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The provider must be registered before launch so that rows written by the ringtone
		// service keep a readable _data column for assertDefaultSound.
		mediaStore = Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
		activity = host.launch(ScreenHost.P + screen).get();
	}

	@After
	public void tearDown() {
		mediaStore.shutdown();
		host.close();
	}

	/**
	 * Resolves a per-screen resource array: screen "Audio448352" and name "files" look up
	 * "Audio448352_track_files". If the name is absent, getIdentifier returns 0 and getStringArray
	 * throws Resources.NotFoundException.
	 */
	private String[] array(String name) {
		return activity.getResources().getStringArray(
				activity.getResources().getIdentifier(screen + "_track_" + name, "array", activity.getPackageName()));
	}

	/**
	 * MODE_ERRORED makes the app-op check for this uid and package fail, so the screen must
	 * prompt; MODE_ALLOWED lets it proceed without asking.
	 */
	private void allowWriteSettings(boolean allowed) {
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** A row's context menu, as a long press builds it. */
	private ContextMenuBuilder contextMenu(int row) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The row may be off screen, and findViewHolderForAdapterPosition returns null for an
		// unbound row. Scrolling and then idling the main looper lays the row out first.
		recycler.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	/**
	 * Item i's group sits at index i, so indexOf on this list gives the item index that select
	 * uses.
	 */
	private List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Selects the row's context menu entry of the group. */
	private void select(int row, int group) {
		ContextMenuBuilder menu = contextMenu(row);
		MenuItem item = menu.getItem(groups(menu).indexOf(group));
		// Each entry's item id carries its row, which is how the screen knows which track was
		// chosen.
		assertEquals(row, item.getItemId());
		activity.onContextItemSelected(item);
	}

	/** The message of the dialog on screen, after pressing its positive button. */
	private String confirm() {
		// The message is read before the click because the click dismisses the dialog. Both
		// framework and support-library alert dialogs are handled.
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
				: ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
		host.run();
		return message;
	}

	/** The default sound of the type is the copy of the row's track in the type's public folder. */
	private void assertDefaultSound(int type, String folder, int row) {
		// parseId takes the URI's last segment as the _id used to find the row the default points
		// at.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		assertNotNull("default sound of type " + type, uri);
		try (Cursor sound = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_data", "title"}, "_id=?", new String[] {String.valueOf(ContentUris.parseId(uri))}, null)) {
			sound.moveToFirst();
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), array("files")[row]).getAbsolutePath(),
					sound.getString(0));
			assertEquals(array("titles")[row], sound.getString(1));
		}
	}

	@Test
	public void setsAnAssetAsEachSoundAfterThePrompts() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Both arrays are indexed by group - 1: groups 1, 2 and 3 map to ringtone, notification
		// and alarm.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int group = 1; group <= 3; group++) {
			// Both permissions are withdrawn on every pass, so each sound type goes through the
			// full prompt sequence.
			allowWriteSettings(false);
			shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// once, the user is first told why the storage is asked for
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, group == 2);
			// With a phone present, row 1's menu lists groups 6, 1, 2, 3, 4 in that order. Compare
			// the phoneless menu at the end of the next test.
			assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(contextMenu(1)));
			select(1, group);
			host.run();

			assertEquals(activity.getString(R.string.write_settings_permission_request), confirm());
			ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			assertEquals(Uri.parse("package:com.mivorio.dev633959.app874269"), settings.intent.getData());
			// The write-settings screen must be started with the screen's request code 50, or its
			// result would not be matched.
			assertEquals(50, settings.requestCode);
			// The app-op is granted before the result arrives, because the screen checks the
			// permission again when the result comes back.
			allowWriteSettings(true);
			shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
			host.run();

			// The storage rationale dialog appears only when shouldShowRequestPermissionRationale
			// is true, which is set only for group 2.
			if (group == 2) {
				assertEquals(activity.getString(R.string.file_save_permission_request), confirm());
			}
			// the system's permission dialog answers
			ShadowActivity.IntentForResult storage = shadow.getNextStartedActivityForResult();
			String[] permissions = storage.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
			// Nothing may start the service while the storage request is still open.
			assertNull(shadowOf(host.app).peekNextStartedService());
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The result carries the names and grant results the way the system dialog returns
			// them, so the screen's permission callback sees a grant.
			shadow.receiveResult(storage.intent, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
			assertEquals(SetRingtoneService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
			host.run();
			assertDefaultSound(types[group - 1], folders[group - 1], 1);

			// with both permissions held, the entry sets the sound at once
			select(0, group);
			host.run();
			assertNull(shadow.getNextStartedActivityForResult());
			assertDefaultSound(types[group - 1], folders[group - 1], 0);
		}
	}

	@Test
	public void refusesALiveStreamAndOffersNoRingtoneWithoutAPhone() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// indexOf gives -1 when the screen lists no live track, and the refusal check is then
		// skipped.
		int live = Arrays.asList(array("types")).indexOf("live");
		if (live != -1) {
			// Group 3 is the alarm entry, which is why the expected toast names the alarm sound.
			select(live, 3);
			assertNull(shadowOf(host.app).peekNextStartedService());
			assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
		}
		// With no phone, group 1 (ringtone) drops out and only 6, 2, 3, 4 remain.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList(6, 2, 3, 4), groups(contextMenu(0)));
	}

	@Test
	public void sharesATrack() throws Exception {
		// Group 4 is the share entry; row 1's title must appear in the shared text.
		select(1, 4);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.listening_to, array("titles")[1]), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
