package com.mivorio.dev633959.app874269;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * S5 and S8 on each screen: the context menu's track info shows the tags of an asset or a remote file, or
 * the status lines of a live stream; a rotation keeps the info dialog, the status text and the spinner.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// The package named, which holds nothing, gives these tests their own sandbox: in one that other tests have
// used, the screens keep the shadow those tests gave them.
@Config(shadows = ScreenTrackInfoTest.ManagedDialogs.class, instrumentedPackages = "managed.dialogs")
public class ScreenTrackInfoTest {
	/**
	 * The device's managed dialogs: Robolectric's own showDialog prepares a dialog only when it creates it,
	 * removeDialog leaves it showing, and a rotation loses it; the framework's code does none of that.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Framework.class, activity).removeDialog(id);
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenOpenTest.screens();
	}

	private final String screen;
	/** The lookups the screen starts; the test runs them, on the main thread, when it chooses. */
	private final List<Runnable> lookups = new ArrayList<>();
	private ScreenHost host;
	private List<String> types;
	private String[] titles;
	private String[] descriptions;

	public ScreenTrackInfoTest(String screen) {
		this.screen = screen;
	}

	private String[] array(String name) {
		return host.app.getResources().getStringArray(
				host.app.getResources().getIdentifier(screen + name, "array", host.app.getPackageName()));
	}

	@Before
	public void setUp() throws IOException {
		host = new ScreenHost();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		types = Arrays.asList(array("_track_types"));
		titles = array("_track_titles");
		descriptions = array("_track_descriptions");
		// The device's part: each asset and remote file holds tags.
		for (int row = 0; row < titles.length; row++) {
			DataSource source = source(row);
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tag title " + row);
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist " + row);
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album " + row);
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "199" + row);
		}
	}

	/** The data source of a row's file, as the screens' player and tag reader name it. */
	private DataSource source(int row) throws IOException {
		String file = array("_track_files")[row];
		if (!types.get(row).equals("asset")) {
			return DataSource.toDataSource(file);
		}
		try (AssetFileDescriptor asset = host.app.getAssets().openFd(screen + "/" + file)) {
			return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Picks the track info entry of a row's context menu, which a long press on the row builds. */
	private void trackInfo(Activity activity, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((PlaylistAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
				activity.onContextItemSelected(item);
				host.run();
				return;
			}
		}
		fail("no track info entry in the context menu of row " + row);
	}

	/** Runs the lookups started so far and hands their results to the screen. */
	private void finishLookups() {
		while (!lookups.isEmpty()) {
			lookups.remove(0).run();
		}
		host.run();
	}

	/** The options menu's refresh item, in the toolbar that shows it. */
	private static MenuItem refreshItem(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private static void assertProgress() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		assertEquals(dialog.getContext().getString(R.string.getting_track_info),
				shadowOf((ProgressDialog) dialog).getMessage().toString());
	}

	/** The shown info dialog's title and each of its visible lines, "|"-separated. */
	private static String shownInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView line = (TextView) dialog.findViewById(id);
			if (line.getVisibility() == View.VISIBLE) {
				text.append('|').append(line.getText());
			}
		}
		return text.toString();
	}

	/**
	 * What each screen's code sets out to show: a live stream's song and status lines; 352 and 370 show the
	 * tags (352 with the tag's title), the others the title and description alone.
	 */
	private String expectedInfo(int row) {
		String text = titles[row];
		if (types.get(row).equals("live")) {
			String separator = System.getProperty("line.separator");
			String[] fields = ScreenHost.STATUS_LINE.split(",", 7);
			text += separator + separator + fields[6] + "|" + host.app.getString(R.string.metadata_status_online) + separator
					+ host.app.getString(R.string.metadata_current_listeners, fields[0], fields[4]) + separator
					+ host.app.getString(R.string.metadata_peak_listeners, fields[2]) + separator
					+ host.app.getString(R.string.metadata_max_listeners, fields[3]) + separator
					+ host.app.getString(R.string.metadata_bitrate, fields[5]);
		} else if (screen.equals("Audio448352") || screen.equals("Audio448370")) {
			text = (screen.equals("Audio448352") ? "Tag title " + row : text) + "|Artist " + row + "|Album " + row + "|199" + row;
		}
		return descriptions[row].isEmpty() ? text : text + "|" + descriptions[row];
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetOrARemoteFileOrTheStatusOfALiveStream() throws Exception {
		Activity activity = host.launch(ScreenHost.P + screen).get();
		for (String type : new String[] {"asset", "remote", "live"}) {
			int row = types.indexOf(type);
			if (row < 0) {
				continue;
			}
			trackInfo(activity, row);
			assertProgress();
			finishLookups();
			assertEquals(type, expectedInfo(row), shownInfo());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run();
		}
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		Activity activity = host.launch(ScreenHost.P + screen).get();
		trackInfo(activity, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.run();
		assertFalse(progress.isShowing());
		finishLookups();
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		// The next request looks up again.
		trackInfo(activity, 0);
		finishLookups();
		assertEquals(expectedInfo(0), shownInfo());
	}

	/** What the info shows of a row when its tags or status cannot be had. */
	private String titleAndDescription(int row) {
		return descriptions[row].isEmpty() ? titles[row] : titles[row] + "|" + descriptions[row];
	}

	@Test
	public void aFileWhoseTagsCannotBeReadShowsItsTitleAndDescription() throws Exception {
		ShadowMediaMetadataRetriever.addException(source(0), new IllegalArgumentException("unreadable"));
		Activity activity = host.launch(ScreenHost.P + screen).get();
		trackInfo(activity, 0);
		finishLookups();
		assertEquals(titleAndDescription(0), shownInfo());
	}

	@Test
	public void aLiveStreamWithoutAStatusPageShowsItsTitleAndDescription() throws Exception {
		int row = types.indexOf("live");
		if (row < 0) {
			return;
		}
		host.statusPage = false;
		Activity activity = host.launch(ScreenHost.P + screen).get();
		trackInfo(activity, row);
		finishLookups();
		assertEquals(titleAndDescription(row), shownInfo());
		if (activity instanceof Audio448370) {
			// 370 does not ask a failed URL again.
			assertEquals(array("_track_files")[row], ((Audio448370) activity).lastInfoUrl);
		}
	}

	@Test
	public void rotationKeepsTheInfoDialogTheStatusTextAndTheRefreshSpinner() throws Exception {
		ActivityController<Activity> controller = host.launch(ScreenHost.P + screen);
		Activity activity = controller.get();
		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		activity.findViewById(R.id.pause).performClick();
		host.run();
		trackInfo(activity, 0);
		finishLookups();

		activity = controller.recreate().get();
		host.run();
		assertEquals(expectedInfo(0), shownInfo());
		assertEquals(titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		if (screen.equals("Audio448356")) {
			return;
		}
		MenuItem refresh = refreshItem(activity);
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertNotNull(refresh.getActionView());
		Intent expand = shadowOf(host.app).getNextStartedService();
		// On a device the manager's worker has begun the expand by now.
		host.app.getSharedPreferences(ScreenHost.P + screen + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		activity = controller.recreate().get();
		host.run();
		refresh = refreshItem(activity);
		assertNotNull(refresh.getActionView());
		host.app.startService(expand);
		host.run();
		assertNull(refresh.getActionView());
	}

	@Test
	public void aLookupCutShortByRotationRunsAgain() throws Exception {
		ActivityController<Activity> controller = host.launch(ScreenHost.P + screen);
		for (String type : new String[] {"asset", "live"}) {
			int row = types.indexOf(type);
			if (row < 0) {
				continue;
			}
			trackInfo(controller.get(), row);
			// An expandable list is loaded again after the rotation, and the lookup starts before it arrives.
			controller.recreate();
			host.run();
			assertProgress();
			finishLookups();
			assertEquals(type, expectedInfo(row), shownInfo());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run();
		}
	}
}
