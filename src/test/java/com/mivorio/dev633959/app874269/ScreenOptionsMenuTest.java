package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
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
 * S4 on each screen: the options menu's stop, go to current track, share ("Listening to ..." by ACTION_SEND)
 * and, on an expandable list, refresh with its spinner while the PlaylistManager expands.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenOptionsMenuTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenOpenTest.screens();
	}

	private final String screen;
	private ScreenHost host;
	private ActivityController<Activity> controller;

	public ScreenOptionsMenuTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		// The screen's receivers go with it, as LocalBroadcastManager outlives the test.
		controller.pause().stop().destroy();
		host.close();
	}

	private void select(Activity activity, int id) {
		activity.onOptionsItemSelected(ScreenModesTest.menu(activity).findItem(id));
	}

	/** Shares from the menu and returns the text of the ACTION_SEND intent started. */
	private String share(Activity activity) {
		select(activity, R.id.share);
		host.run();
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void stopGoToCurrentTrackShareAndRefresh() throws Exception {
		controller = host.launch(ScreenHost.P + screen);
		Activity activity = controller.get();
		// With no current track, the share names the app.
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), share(activity));

		select(activity, R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		Playlist list = host.audioService.getPlaylist();
		String listening = activity.getString(R.string.listening_to, list.getItem(0).title);
		// Shared from the service's track while it plays, and from the list's current track once stopped.
		assertEquals(listening, share(activity));
		select(activity, R.id.stop);
		host.run();
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals(listening, share(activity));

		Menu menu = ScreenModesTest.menu(activity);
		MenuItem refresh = menu.findItem(R.id.refresh);
		if (screen.equals("Audio448356")) {
			assertNull(refresh);
			return;
		}
		assertNull(MenuItemCompat.getActionView(refresh));
		// A remote track's share text ends with its uri.
		int remote = 0;
		while (!list.getItem(remote).uri.endsWith("/remote.ogg")) {
			remote++;
		}
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(remote);
		host.run();
		recycler.findViewHolderForAdapterPosition(remote).itemView.performClick();
		host.run();
		assertEquals(activity.getString(R.string.listening_to, list.getItem(remote).title) + " " + list.getItem(remote).uri,
				share(activity));
		List<String> rows = ScreenHost.rows(activity);
		select(activity, R.id.refresh);
		// The spinner turns while the manager expands, and goes when PLAYLIST_EXPANDED arrives.
		assertTrue(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)) instanceof ProgressBar);
		host.run();
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		assertEquals(rows, ScreenHost.rows(activity));
	}
}
