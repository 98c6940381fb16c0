/*
 * Robolectric tests of AudioService, checking the broadcasts it sends, its player state, its
 * foreground notification and the playlist cursor. setUp registers each asset's data source with
 * ShadowMediaPlayer at 3000 ms. It also registers a local receiver that flattens each broadcast to
 * a string, creates the service, takes the instance through its binder and hands it a three-track
 * list. Each command() calls onStartCommand and then drains the main looper, so callbacks and
 * broadcasts land before the assertions run. broadcasts() returns and clears what was collected,
 * so each check sees only the events since the previous call.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService as the screens drive it: bound, handed a list, sent commands; ShadowMediaPlayer plays the
 * host's part with the data sources registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix from which every action, broadcast and extra name in these tests is built.
	 */
	private static final String P = "com.mivorio.dev633959.app874269.";
	/**
	 * Used as the playlist id; the notification test expects the content intent to name this
	 * class, so the id also names the owner screen.
	 */
	private static final String OWNER = P + "Audio448352";
	private static final String[] FILES = {"bell.ogg", "chime.ogg", "hum.ogg"};
	/**
	 * Every registered media info reports this length, and the repeat test advances the clock by
	 * exactly this span to reach a track's end.
	 */
	private static final int DURATION = 3000;
	private final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast as "ACTION" or "ACTION:value of its extra". */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the broadcast prefix, so "<P>broadcast.STATE_CHANGED" is recorded as
			// "STATE_CHANGED".
			String action = intent.getAction().substring((P + "broadcast.").length());
			String value = intent.getStringExtra(P + "extra.STATE");
			if (value == null) {
				value = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
			}
			// A seek position, when present, replaces any state or error text, so a seek to 1200
			// reads "POSITION_CHANGED:1200".
			if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
				value = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
			}
			// Broadcasts without any of these extras are recorded by bare action, such as
			// "TRACK_CHANGED".
			received.add(value != null ? action + ":" + value : action);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// The assets are read from the resource apk, each at its own offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : FILES) {
			AssetFileDescriptor asset = app.getAssets().openFd("Audio448352/" + file);
			// Length 0 in MediaInfo is the preparation delay, so prepare completes on the next
			// looper idle.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
					asset.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			// Only the derived string key is kept by the shadow, so the descriptor can be closed
			// right after registration.
			asset.close();
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// Adding the default category lets broadcasts that carry it, such as the
		// PLAYLIST_NOT_LOADED sent in the last test, still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Every track is of type "asset", which is what makes isStreaming false in the first test.
		playlist = list(OWNER, "Audio448352/playlist_874269_633959_448352", FILES, "asset");
		// Bound as the screens bind it, then handed the screen's list.
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// onBind must return a ServiceBinder here; its serviceRef yields the live service that
		// every test drives.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
	}

	/**
	 * Builds a list whose tracks all share one type and use "Title i" as both title and
	 * description; index 1 gets "Title 1", the text the now-playing and error checks expect.
	 */
	private static Playlist list(String id, String name, String[] files, String type) {
		String[] types = new String[files.length];
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			types[i] = type;
			titles[i] = "Title " + i;
		}
		return new Playlist.PlaylistExpander(id, name).addTracks(files, titles, titles, types).build();
	}

	/**
	 * Integer.MIN_VALUE means "send no TRACK_INDEX extra", because -1 is a real value that one
	 * test sends.
	 */
	private void command(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex != Integer.MIN_VALUE) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		// Flags 0 and start id 1; the service runs in the test thread, so only the looper drain
		// below is needed to see its effects.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private void command(String action) {
		command(action, Integer.MIN_VALUE);
	}

	private static void idle() {
		// Runs the tasks that are due now without moving the clock; the repeat test uses idleFor
		// when time must pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts since the last call. */
	private List<String> broadcasts() {
		// Copy first, then clear, so the returned list is unaffected by later broadcasts.
		List<String> copy = new ArrayList<>(received);
		received.clear();
		return copy;
	}

	/**
	 * A plain ArrayList, so equals against the result of broadcasts() compares contents and order.
	 */
	private static List<String> listOf(String... items) {
		List<String> list = new ArrayList<>();
		for (String item : items) {
			list.add(item);
		}
		return list;
	}

	private ShadowService shadowService() {
		return shadowOf(service);
	}

	@Test
	public void playOfAnAssetGoesPreparingThenPlayingInTheForegroundOfItsOwnerScreen() {
		// Index 1 selects the second of the three assets.
		command(service.getPlayAction(), 1);

		// Preparing comes first, then the track and text changes, and Playing only once
		// preparation completes during the idle.
		assertEquals(listOf("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"STATE_CHANGED:Playing"), broadcasts());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.isPrepared());
		assertTrue(shadowOf(service.player).isReallyPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Title 1", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals(DURATION, service.getDuration());
		// The track type is "asset", so the service does not treat it as a stream.
		assertFalse(service.isStreaming());

		Notification notification = shadowService().getLastForegroundNotification();
		assertFalse(shadowService().isForegroundStopped());
		// The notification's content intent must reopen the owner screen as an activity, marked
		// fromNotification.
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(shadowOf(notification.contentIntent).isActivity());
		assertEquals(OWNER, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
		// Masking with FLAG_IMMUTABLE checks that one bit whatever other flags are set.
		assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void pauseKeepsThePositionPlayResumesAndNextAndPreviousMoveTheCursor() {
		// Seeking before any track is prepared is ignored.
		service.seekTo(100);
		assertTrue(broadcasts().isEmpty());
		// An index of -1 still starts the first track: the cursor ends at 0.
		command(service.getPlayAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		MediaPlayer player = service.player;

		command(service.getPauseAction());
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertFalse(service.isPlaying());
		// Pausing keeps the track but leaves the foreground.
		assertTrue(shadowService().isForegroundStopped());
		service.seekTo(1200);
		idle();
		assertEquals(1200, service.getCurrentPosition());
		// The play button sends the list's current index: the paused track goes on where it was.
		long resumed = SystemClock.uptimeMillis();
		command(service.getPlayAction(), playlist.getCurrentIndex());
		// Resuming reuses the paused player instead of preparing a new one, which is why no second
		// Preparing appears below.
		assertSame(player, service.player);
		int position = service.getCurrentPosition();
		// The position lies between 1200 and 1200 plus the uptime that passed since resuming; if
		// no time passed, it is exactly 1200.
		assertTrue(position >= 1200 && position <= 1200 + SystemClock.uptimeMillis() - resumed);
		assertEquals(listOf("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Playing",
				"STATE_CHANGED:Paused", "POSITION_CHANGED:1200", "STATE_CHANGED:Playing"), broadcasts());

		command(service.getNextAction());
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		// Next prepares a new player for track 1, starting near its beginning rather than at the
		// old 1200.
		assertNotSame(player, service.player);
		assertTrue(service.getCurrentPosition() < 1200);
		assertTrue(service.isPlaying());
		command(service.getPreviousAction());
		assertEquals(0, playlist.getCurrentIndex());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
		// With ONE_TRACK the same index restarts on a fresh player when the track ends.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		MediaPlayer first = service.player;
		// Advancing the clock by the full 3000 ms lets the shadow player reach completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertNotSame(first, service.player);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of the last index, 2, wraps the cursor around to 0.
		command(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals(0, playlist.getCurrentIndex());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// With repeat off the end of the last track stops: no current track, out of the foreground.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command(service.getPlayAction(), 2);
		// Discards the play broadcasts so that only what the end of the track causes is checked.
		broadcasts();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals(listOf("STATE_CHANGED:Stopped"), broadcasts());
		// The list cursor is cleared to -1 when playback runs off the end.
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(shadowService().isForegroundStopped());
	}

	@Test
	public void stopReleasesThePlayerAndLeavesTheForeground() {
		command(service.getPlayAction(), 0);
		MediaPlayer player = service.player;
		broadcasts();

		command(service.getStopAction());

		// Stop sends a single state change and no error.
		assertEquals(listOf("STATE_CHANGED:Stopped"), broadcasts());
		assertTrue(service.isStopped());
		// END is the shadow's state after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(service.getCurrentItem());
		// With no player, position and duration both read -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowService().isForegroundStopped());
		assertTrue(shadowService().isStoppedBySelf());
		// The list keeps the track the user stopped on.
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBePlayedStopsThenReportsTheErrorAfterIt() {
		String url = "http://localhost:8080/missing.mp3";
		// No network is used: the shadow makes setDataSource throw this IOException for the URL.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
		service.setPlaylist(list(OWNER, "Audio448352/remote", new String[] {url}, "remote"));

		command(service.getPlayAction(), 0);

		// The error message follows the Stopped state and names the track's title.
		assertEquals(listOf("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Stopped",
				"ERROR:Unable to play Title 0"), broadcasts());
		assertTrue(service.isStopped());

		// A player that fails while playing ends the same way.
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 2);
		broadcasts();
		// Simulates the player dying mid-playback on track 2.
		shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle();
		assertEquals(listOf("STATE_CHANGED:Stopped", "ERROR:Unable to play Title 2"), broadcasts());
		// The failed player is dropped, not kept for reuse.
		assertNull(service.player);
	}

	@Test
	public void aPlayForAListTheServiceDoesNotHoldWaitsForItsLoad() {
		// An id different from OWNER, so the service does not hold this list.
		String other = P + "Audio448356";
		String prefix = P + "Audio448356.PlaylistManager.";
		Intent load = new Intent(prefix + "action.LOAD", null, app, Audio448356_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", other)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
				.putExtra(P + "extra.TITLE", "Downloaded")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		Playlist loaded = list(other, "Audio448352/other", FILES, "asset");

		service.onStartCommand(play, 0, 1);
		idle();
		// The load request reached the manager's start queue, while the service itself stays
		// stopped.
		assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());
		// While waiting, the service sits in the foreground with the title from the TITLE extra.
		assertEquals("Downloaded", shadowService().getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		// An expanded list does not answer the waiting PLAY: nothing plays.
		AudioService.onPlaylistExpanded(list(other, "Audio448352/other", new String[0], "asset"));
		idle();
		assertSame(playlist, service.getPlaylist());
		// A loaded list with the awaited id replaces the held one and starts the requested index
		// 2.
		AudioService.onPlaylistLoaded(loaded);
		idle();
		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// A list that could not be loaded drops the request; a service without a list still takes a
		// loaded one, without playing it.
		command(service.getStopAction());
		service.setPlaylist(playlist);
		// Start id 2 queues the same play request again, this time to be cancelled.
		service.onStartCommand(play, 0, 2);
		// The manager's failure broadcast, sent with its own prefix, is what makes the service
		// drop the waiting play.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		assertTrue(shadowService().isForegroundStopped());
		// With no list held, the service adopts a loaded list but does not start playing it.
		service.setPlaylist(null);
		AudioService.onPlaylistLoaded(loaded);
		idle();
		assertSame(loaded, service.getPlaylist());
		assertTrue(service.isStopped());
	}
}
