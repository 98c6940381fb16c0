/*
 * Exercises shuffle and repeat on each screen that ScreenOpenTest lists, through the screen's
 * buttons and its options menu, against a real AudioService inside a fresh ScreenHost. click and
 * select deliver the action, then call host.run so that the commands the action started reach the
 * service before anything is checked. assertModes then checks that the menu's check marks, the
 * indicator tints and the repeat icon agree. The test finally destroys the screen, clears the
 * service's list and launches a new instance, which must restore both modes from preferences.
 * tearDown expects the test to have set controller.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * S3 on each screen: shuffle and repeat from the buttons and from the options menu's sub-menus, with their
 * toasts and icons, handed to the service's list, kept in preferences and restored by a new instance.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenModesTest {
	/**
	 * Names each run after the screen's class name, as ScreenOpenTest supplies it.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenOpenTest.screens();
	}

	/**
	 * The class name without its package; ScreenHost.P is prefixed to it when launching.
	 */
	private final String screen;
	private ScreenHost host;
	/**
	 * The test reassigns it when it relaunches, so tearDown destroys the latest instance.
	 */
	private ActivityController<Activity> controller;

	public ScreenModesTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// Each run gets its own host, and tearDown stops that host's server on PORT again.
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		// The screen's receivers go with it, as LocalBroadcastManager outlives the test.
		controller.pause().stop().destroy();
		// Comes after the screen's teardown, so the screen goes while AudioService still exists.
		host.close();
	}

	/**
	 * Runs the host before reading the toast, so the mode change has reached the service and the
	 * screen by then.
	 */
	private void click(Activity activity, int id, String toast) {
		activity.findViewById(id).performClick();
		host.run();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The options menu, as the screen's toolbar holds it. */
	static Menu menu(Activity activity) {
		// The toolbar owns the menu, so its items can be looked up without the framework opening
		// it.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Calls the handler directly, as choosing the item would, then lets the service act on what
	 * was started.
	 */
	private void select(Activity activity, int id) {
		activity.onOptionsItemSelected(menu(activity).findItem(id));
		host.run();
	}

	/** The sub-menu items checked by onPrepareOptionsMenu, and the repeat icon, tinted as play (on) or not. */
	private void assertModes(Activity activity, int shuffleItem, int repeatItem, int repeatIcon) {
		Menu menu = menu(activity);
		// Called by hand, because nothing in the test opens the menu to trigger it.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(shuffleItem).isChecked());
		assertTrue(menu.findItem(repeatItem).isChecked());
		ImageView play = (ImageView) activity.findViewById(R.id.play);
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// An indicator counts as on when its colour filter equals the play button's. Shuffle is on
		// only for shuffle_mode_on, and repeat is on for any item except repeat_mode_off.
		assertEquals(shuffleItem == R.id.shuffle_mode_on, play.getColorFilter().equals(shuffle.getColorFilter()));
		assertEquals(repeatItem != R.id.repeat_mode_off, play.getColorFilter().equals(repeat.getColorFilter()));
		// Names the drawable resource the repeat icon was last created from; only single repeat
		// uses ic_repeat_one.
		assertEquals(repeatIcon, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenusAreKeptAndRestored() throws Exception {
		controller = host.launch(ScreenHost.P + screen);
		Activity activity = controller.get();
		// Kept so the test can later check that shuffling reorders this same object instead of
		// replacing it.
		Playlist list = host.audioService.getPlaylist();
		List<String> rows = ScreenHost.rows(activity);
		// A fresh Robolectric application starts with empty preferences, so both modes start off.
		assertModes(activity, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.drawable.ic_repeat_black_24dp);

		click(activity, R.id.indicator_shuffle, activity.getString(R.string.audio_shuffle_is_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// The list is shuffled in place (a shuffle may keep the order, so it is asked again until it moves).
		for (int i = 0; i < 40 && ScreenHost.rows(activity).equals(rows); i++) {
			select(activity, R.id.shuffle_mode_on);
		}
		// The list object is still the service's, after one click and up to 40 menu shuffles.
		assertSame(list, host.audioService.getPlaylist());
		List<String> shuffled = ScreenHost.rows(activity);
		assertNotEquals(rows, shuffled);
		// The rows on screen follow the shuffled list.
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// More than one laid-out row is required, so the title comparison below can detect a
		// reordering.
		assertTrue(recycler.getChildCount() > 1);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			assertEquals(list.getItem(i).title, ((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		assertModes(activity, R.id.shuffle_mode_on, R.id.repeat_mode_off, R.drawable.ic_repeat_black_24dp);
		// The shuffle button toggles: a second click turns shuffle off and shows the other toast.
		click(activity, R.id.indicator_shuffle, activity.getString(R.string.audio_shuffle_is_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
		assertModes(activity, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.drawable.ic_repeat_black_24dp);

		// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with one toast per
		// step. Only ONE_TRACK shows the repeat-one icon.
		click(activity, R.id.indicator_repeat, activity.getString(R.string.repeating_current_song));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		assertModes(activity, R.id.shuffle_mode_off, R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp);
		click(activity, R.id.indicator_repeat, activity.getString(R.string.repeating_all_songs));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertModes(activity, R.id.shuffle_mode_off, R.id.repeat_mode_all, R.drawable.ic_repeat_black_24dp);
		click(activity, R.id.indicator_repeat, activity.getString(R.string.repeat_is_off));
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
		assertModes(activity, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.drawable.ic_repeat_black_24dp);

		// The sub-menus set the same modes, without a toast.
		ShadowToast.reset();
		select(activity, R.id.shuffle_mode_on);
		select(activity, R.id.repeat_mode_single);
		// Zero toasts since the reset proves that the menu path shows none.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		assertModes(activity, R.id.shuffle_mode_on, R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp);
		select(activity, R.id.repeat_mode_all);
		assertModes(activity, R.id.shuffle_mode_on, R.id.repeat_mode_all, R.drawable.ic_repeat_black_24dp);

		// A new instance restores them from the preferences, onto its list and the service's.
		controller.pause().stop().destroy();
		// With the service's list cleared, the new instance cannot read the modes back from the
		// old list and has to take them from preferences.
		host.audioService.setPlaylist(null);
		controller = host.launch(ScreenHost.P + screen);
		Activity again = controller.get();
		assertModes(again, R.id.shuffle_mode_on, R.id.repeat_mode_all, R.drawable.ic_repeat_black_24dp);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// Menu changes on the restored instance still reach the service, which returns both modes
		// to their defaults.
		select(again, R.id.shuffle_mode_off);
		select(again, R.id.repeat_mode_off);
		assertModes(again, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.drawable.ic_repeat_black_24dp);
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
	}
}
