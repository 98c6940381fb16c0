/*
 * Drives playback on each screen that ScreenOpenTest lists, through the screen's own views and a
 * real AudioService backed by ShadowMediaPlayer, where every track lasts DURATION (5000 ms). setUp
 * launches the screen in a fresh ScreenHost and reads its track titles from resources. After each
 * action, the helpers tapRow, click and idleFor call host.run so that started service commands and
 * broadcasts settle before any check. Time moves only when idleFor advances the main looper's
 * clock, so every position and label below follows from those millisecond counts. assertPlaying
 * checks that the service and the screen agree on the current track.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * S2 on each screen, through the screen's own code and the real AudioService: a tapped row plays; play,
 * pause, next and previous; the seek bar with its times; the now-playing title; the time blinks while
 * paused; the service's broadcasts move the bar.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
	/**
	 * Each run is named after its screen and reuses ScreenOpenTest's list of screens.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenOpenTest.screens();
	}

	private final String screen;
	private ScreenHost host;
	private ActivityController<Activity> controller;
	private Activity activity;
	/**
	 * Indexed like the screen's rows, so titles[i] is the title that row i shows.
	 */
	private String[] titles;

	public ScreenPlaybackTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		controller = host.launch(ScreenHost.P + screen);
		activity = controller.get();
		// The array is found by name, "<screen>_track_titles", at run time. getIdentifier gives 0
		// when no such array exists, and getStringArray then throws.
		titles = activity.getResources().getStringArray(
				activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
	}

	@After
	public void tearDown() {
		// Destroys the screen before closing the host, so the screen goes while the service still
		// exists.
		controller.pause().stop().destroy();
		host.close();
	}

	/** Taps the row as a user does: the adapter's row click. */
	private void tapRow(int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Scrolling and running first lets the RecyclerView lay out the row;
		// findViewHolderForAdapterPosition returns null for a row that is not laid out.
		recycler.scrollToPosition(position);
		host.run();
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.run();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private void idleFor(long millis) {
		// Advances the main looper's clock and fires the delayed posts that fall due, such as the
		// once-a-second updates and the blink.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** The row the list shows as the current track, -1 when none. */
	private int currentRow() {
		// Binds every position into a new holder, instead of reading the rows on screen, so
		// positions scrolled out of view are checked as well. The first activated row wins.
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		@SuppressWarnings("unchecked")
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			if (holder.itemView.isActivated()) {
				return i;
			}
		}
		return -1;
	}

	/** The screen shows track position playing: its title, its row, pause in place of play. */
	private void assertPlaying(int position) {
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertEquals(titles[position], host.audioService.getCurrentItem().title);
		assertEquals(titles[position], text(R.id.track_title));
		assertEquals(position, currentRow());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
	}

	@Test
	public void tappedRowPlaysWithItsTitleAndTimes() {
		tapRow(1);
		assertPlaying(1);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar's maximum is the 5000 ms duration, shown as 0:05.
		assertEquals(ScreenHost.DURATION, seekBar.getMax());
		assertEquals("0:05", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		// The bar and the current time follow the service each second while it plays.
		idleFor(1500);
		// After 1500 ms at least one per-second update has run, so progress is at least 1000, and
		// any position from 1000 to 1999 ms reads 0:01.
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));

		// A live stream has no duration: its total time reads 0:00.
		int live = Arrays.asList(activity.getResources().getStringArray(activity.getResources().getIdentifier(
				screen + "_track_types", "array", activity.getPackageName()))).indexOf("live");
		if (live >= 0) {
			tapRow(live);
			assertPlaying(live);
			assertEquals("0:00", text(R.id.time_total));
		}
	}

	@Test
	public void pauseKeepsThePositionAndBlinksTheTimeUntilPlayResumes() {
		tapRow(0);
		idleFor(1500);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		int position = host.audioService.getCurrentPosition();
		// The position after idling 1500 ms and pausing must be at least 1500.
		assertTrue(position >= 1500);
		// While paused, the time label turns invisible after 500 ms and visible after another 500
		// ms, and the position does not move.
		idleFor(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idleFor(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(position, host.audioService.getCurrentPosition());
		// Back on the screen after leaving it, the paused track still blinks.
		controller.pause().stop();
		controller.restart().resume();
		host.run();
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(titles[0], text(R.id.track_title));
		idleFor(500);
		int blink = visibility(R.id.time_current);
		idleFor(500);
		assertEquals(blink == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, visibility(R.id.time_current));

		click(R.id.play);
		assertPlaying(0);
		// Once play resumes the label stays visible, and after 1000 ms the position has moved on
		// by at least that much.
		idleFor(1000);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertTrue(host.audioService.getCurrentPosition() >= position + 1000);
	}

	@Test
	public void playNextAndPreviousPlayTheFirstAndTheNeighbouringTracks() {
		// Play with no row chosen starts at row 0.
		click(R.id.play);
		assertPlaying(0);
		click(R.id.next);
		assertPlaying(1);
		click(R.id.prev);
		assertPlaying(0);
	}

	@Test
	public void nextAndPreviousMoveOnlyTheCursorWhileAnotherListPlays() throws Exception {
		// This screen is closed while the other list (Audio448353 for Audio448352, otherwise
		// Audio448352) plays its first row. The service is therefore playing a track from outside
		// this screen's list.
		controller.pause().stop().destroy();
		String other = screen.equals("Audio448352") ? "Audio448353" : "Audio448352";
		ActivityController<Activity> otherController = host.launch(ScreenHost.P + other);
		((RecyclerView) otherController.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		otherController.pause().stop().destroy();
		AudioItem playing = host.audioService.getCurrentItem();
		controller = host.launch(ScreenHost.P + screen);
		activity = controller.get();

		// On this screen, next and previous move only the list's cursor: two nexts end on row 1
		// and a previous on row 0.
		click(R.id.next);
		click(R.id.next);
		assertEquals(1, currentRow());
		click(R.id.prev);
		assertEquals(0, currentRow());
		// The service keeps the same item object and goes on playing.
		assertSame(playing, host.audioService.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// This screen shows play and the no_track title, because its list is not the one playing.
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void aNewScreenShowsThePlayingTrackOnceTheListItAwaitsIsExpanded() {
		if (screen.equals("Audio448356")) {
			return; // its list is fixed: no refresh expands it
		}
		tapRow(0);
		// The refresh's started intent is taken off the queue without being run, so the expansion
		// is still pending when the screen is recreated.
		activity.onOptionsItemSelected(ScreenModesTest.menu(activity).findItem(R.id.refresh));
		Intent expand = shadowOf(host.app).getNextStartedService();
		// The new instance finds the manager's worker expanding.
		host.app.getSharedPreferences(ScreenHost.P + screen + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		// The recreated instance finds the manager in the EXPANDING state. Starting the held
		// intent then completes the expansion, and the new screen must show row 0 playing, with
		// 0:05 as its total.
		activity = controller.recreate().get();
		host.run();
		host.app.startService(expand);
		host.run();
		assertPlaying(0);
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void seekBarSeeksTheServiceAndFollowsItsPositionBroadcasts() {
		tapRow(0);
		click(R.id.pause);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// A drag moves the thumb, then tells the listener it came from the user.
		seekBar.setProgress(3000);
		// setProgress alone reports fromUser as false, so the listener is called again with true
		// to act as a drag.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.run();
		// The service moved to 3000 ms, and the label reads 0:03.
		assertEquals(3000, host.audioService.getCurrentPosition());
		assertEquals(3000, seekBar.getProgress());
		assertEquals("0:03", text(R.id.time_current));

		// A seek from another client of the service reaches the bar as its POSITION_CHANGED broadcast.
		host.audioService.seekTo(4000);
		host.run();
		assertEquals(4000, seekBar.getProgress());
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void theEndOfATrackPlaysTheNext() {
		tapRow(0);
		// 5100 ms runs past the 5000 ms end of track 0, so its completion must start track 1.
		idleFor(ScreenHost.DURATION + 100);
		assertPlaying(1);
	}

	@Test
	public void aTrackThatCannotPlayShowsTheErrorAsTitle() throws IOException {
		// Opens the first track's asset the way ScreenHost registered it, so the data source
		// matches and the shadow player throws for that track alone.
		String file = activity.getResources().getStringArray(
				activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName()))[0];
		AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/" + file);
		ShadowMediaPlayer.addException(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength()), new IOException("unreadable"));
		asset.close();
		tapRow(0);
		// The failed track leaves the service stopped, with unable_to_play and the track's title
		// as the screen's title and play shown.
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
		assertEquals(activity.getString(R.string.unable_to_play, titles[0]), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
	}
}
