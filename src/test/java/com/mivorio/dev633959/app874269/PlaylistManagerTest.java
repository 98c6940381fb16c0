/*
 * Parameterized over nine screen numbers, each run loads Audio<screen>_PlaylistManager by name and
 * registers a local receiver for its five broadcast actions. Work is done by invoking the
 * manager's onHandleIntent directly through reflection, skipping the IntentService worker thread,
 * then idling the main looper so broadcasts are delivered. Outcomes are read from three places:
 * the broadcasts, the STATUS key in the manager's shared preferences, and the manager's static
 * Playlist slot found by signature.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives each of the nine playlist managers through its own intents and listens to its broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Unlike actions and broadcasts, extra names carry no screen number, so they are shared by all
	 * managers.
	 */
	private static final String EXTRA = "com.mivorio.dev633959.app874269.PlaylistManager.extra.";

	/**
	 * The name pattern shows each run as, for example, "Audio448352_PlaylistManager".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}_PlaylistManager")
	public static List<Object[]> managers() {
		List<Object[]> managers = new ArrayList<Object[]>();
		for (String screen : new String[] {"448351", "448352", "448353", "448354", "448356", "448363", "448367", "448370", "448371"}) {
			managers.add(new Object[] {screen});
		}
		return managers;
	}

	private final String screen;
	private final String prefix;
	private Class<?> managerClass;
	private Application context;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// For screen 448352 this is
		// "com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.".
		this.prefix = "com.mivorio.dev633959.app874269.Audio" + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		managerClass = Class.forName("com.mivorio.dev633959.app874269.Audio" + screen + "_PlaylistManager");
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Screens 448351, 448354 and 448367 have no arrays of their own; they expand 448352's. */
	private int array(String suffix) {
		// For suffix "files" on screen 448351 this resolves "Audio448352_track_files";
		// getIdentifier returns 0 when no such array exists.
		String owner = Arrays.asList("448351", "448354", "448367").contains(screen) ? "448352" : screen;
		return context.getResources().getIdentifier("Audio" + owner + "_track_" + suffix, "array", context.getPackageName());
	}

	private Playlist screenPlaylist() {
		// The id "Owner" plus the screen number lets the load test match the broadcast id against
		// the saved list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Owner" + screen, "Audio" + screen + "/playlist");
		return expander.fromResources(context, array("files"), array("titles"), array("descriptions"), array("types")).build();
	}

	private IntentService newManager() {
		// Only created, never started, because intents are delivered by calling onHandleIntent
		// directly.
		return Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
	}

	private void handle(IntentService manager, Intent intent) throws Exception {
		// getDeclaredMethod finds the override only if the manager class itself declares it;
		// setAccessible is needed because onHandleIntent is protected.
		Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent action(String name) {
		return new Intent(prefix + "action." + name, null, context, managerClass);
	}

	private Intent load(String fileName) {
		return action("LOAD").putExtra(EXTRA + "FILENAME", fileName);
	}

	/** The manager's static slot, found as its static getter or setter of a Playlist. */
	private Method slot(boolean setter) {
		for (Method method : managerClass.getDeclaredMethods()) {
			// A static method taking exactly one Playlist counts as the setter, and a static
			// no-argument method returning Playlist as the getter; the first match wins.
			boolean isSetter = method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class;
			boolean isGetter = method.getParameterTypes().length == 0 && method.getReturnType() == Playlist.class;
			if (Modifier.isStatic(method.getModifiers()) && (setter ? isSetter : isGetter)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no static slot");
	}

	private Playlist sharedPlaylist() throws Exception {
		return (Playlist) slot(false).invoke(null);
	}

	private String status() {
		// The preferences file name is the prefix without its trailing dot, opened in private mode
		// 0.
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
	}

	private Intent lastBroadcast(String name) {
		// Fails unless a broadcast arrived and the newest one has the expected action.
		assertTrue("no broadcast", !broadcasts.isEmpty());
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(prefix + "broadcast." + name, last.getAction());
		return last;
	}

	@Test
	public void loadOfAFreshFileSharesTheSavedPlaylist() throws Exception {
		Playlist saved = screenPlaylist();
		// Saved under the same name that the LOAD intent then asks for.
		new Playlist.PlaylistLoader(saved).save(context, "fresh.json");

		handle(newManager(), load("fresh.json"));

		assertEquals("FRESH", status());
		assertEquals(saved.id, lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The shared slot must hold a list equal in both order and identity to the one saved.
		assertTrue(saved.hasSameOrder(sharedPlaylist()));
		assertTrue(saved.isSamePlaylist(sharedPlaylist()));
	}

	@Test
	public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
		new Playlist.PlaylistLoader(screenPlaylist()).save(context, "old.json");
		// Backdates the file by two days, 2 × 86400000 ms, so the manager judges it stale.
		context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		IntentService manager = newManager();

		handle(manager, load("old.json"));
		assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("STALE", status());

		// The same manager instance is reused; each load sets its own status.
		handle(manager, load("missing.json"));
		assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", status());
	}

	@Test
	public void expandBuildsTheScreensTracksAndSavesThem() throws Exception {
		// The seed is built from the context and named after the screen, and it sits in the static
		// slot before EXPAND runs.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
		seed.name = "Audio" + screen + "/playlist";
		slot(true).invoke(null, seed.build());
		// A running AudioService that holds no list takes the expanded one.
		ServiceController<AudioService> audioService = Robolectric.buildService(AudioService.class).create();

		// The four resource ids supply the tracks, and SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED
		// broadcast follow PLAYLIST_EXPANDED.
		handle(newManager(), action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		Playlist expanded = sharedPlaylist();
		String[] files = context.getResources().getStringArray(array("files"));
		assertEquals(files.length, expanded.size());
		assertEquals(files[files.length - 1], expanded.getItem(files.length - 1).uri);
		assertSame(expanded, audioService.get().getPlaylist());
		audioService.destroy();
		// The folder is the part of the seed's name before the slash, for example "Audio448352".
		assertEquals("Audio" + screen, expanded.folder);
		// The next-to-last broadcast is the expansion, and its id equals the application class
		// name carried by the seed built from the context.
		assertEquals(context.getClass().getName(), broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
		lastBroadcast("PLAYLIST_SAVED");
		assertEquals("SAVED", status());

		// Reloading the saved file must give the same track order as the expanded list.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "expanded.json");
		assertTrue(expanded.hasSameOrder(loader.createPlaylist(context)));
	}

	@Test
	public void saveWithoutAFileNameIsAnError() throws Exception {
		slot(true).invoke(null, screenPlaylist());

		// SAVE with no FILENAME extra, while a list sits in the slot.
		handle(newManager(), action("SAVE"));

		assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", status());
	}

	@Test
	public void cancelStopsALoadAndAnExpand() throws Exception {
		new Playlist.PlaylistLoader(screenPlaylist()).save(context, "fresh.json");
		// CANCEL goes through the normal start path before any work is handled; the LOAD and
		// EXPAND later given to this instance then report cancellation.
		IntentService manager = Robolectric.buildService(managerClass.asSubclass(IntentService.class), action("CANCEL"))
				.create().startCommand(0, 1).get();

		handle(manager, load("fresh.json"));

		assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", status());

		slot(true).invoke(null, screenPlaylist());
		// Counted so the check below shows that a cancelled EXPAND sends exactly one broadcast.
		int sent = broadcasts.size();
		handle(manager, action("EXPAND"));
		assertEquals(sent + 1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
