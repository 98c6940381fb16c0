/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. The current playlist lives in a static field: LOAD fills it, EXPAND reads
 * and replaces it, and SAVE writes it out. EXPAND and SAVE therefore need an earlier successful
 * LOAD or a call to setLoadedPlaylist. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the running loader or expander and stops the service.
 */
package com.mivorio.dev633959.app874269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448370_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and broadcastError read it outside the worker thread. It is kept
	 * in step with the persisted STATUS preference by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written only in onStartCommand, and only ever to true. Once set, every later LOAD or EXPAND
	 * handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its queue
	 * empties.
	 */
	private static Playlist loadedPlaylist;

	public Audio448370_PlaylistManager() {
		super("Audio448370_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.LOAD", null, ctx,
				Audio448370_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age. Intents without this
		// extra get one day instead.
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader error, stale file or IO failure. On cancel the status stays
	 * as the caller set it (LOADING); a loader error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load starts, so time spent reading the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A failed load keeps playlist null, which sends the caller down its not-loaded
				// branch carrying ERROR_LOADING.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check the age of the file unless we're ignoring max age
					long age = now - playlistLoader.savedAtMillis;
					// Example: with a one-day limit and a file saved 1000 ms before now, age is
					// 1000 and the file is accepted. A saved time later than now gives a negative
					// age and is marked STALE, unless the limit is 0 or below.
					if (maxFileAgeMillis <= 0 || (age >= 0 && age <= maxFileAgeMillis)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// With no STATUS key the result stays UNKNOWN. A stored string that is not a
				// constant name makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio448370_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. An
		// IOException from save ends up there too, because only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast." + "PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is persisted before any broadcast
				// that follows. Receivers that call readStatus then see the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so every caller calls setStatus first to say which
	 * failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast." + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged for cancellation while the status is SAVING, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true even for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
				long maxFileAgeMillis = intent.getLongExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
					// Cancellation is checked before the result. A playlist that loaded
					// successfully is still dropped and reported as CANCELLED_LOADING if any of
					// the three flags is set.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast." + "PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on this success path. Failed or
							// cancelled loads keep the previous one.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast." + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, not empty, so it passes this test. The
					// later savePlaylist call then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
							&& intent.getBooleanExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// Cancellation before expansion starts returns at once, without reading
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// The four resource arrays are passed to addTracks as parallel
								// lists of track files, titles, descriptions and types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Album-level metadata is copied from the loaded playlist so the
								// expanded playlist keeps it.
								playlistExpander.artist = playlist.artist;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.album = playlist.album;
								playlistExpander.genre = playlist.genre;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before loadedPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast."
									+ "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs inside the same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. Setting it here as
				// well marks the job as started even when they are not.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread, before the intent is queued, so it
			// reaches a job that is already running instead of waiting behind it. The queued copy
			// then does nothing in onHandleIntent.
			if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf lets onDestroy run once the current job returns, and onDestroy flags
				// any loader or expander that is still active.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, including a CANCEL, so the usual
		// IntentService start behaviour is kept.
		return super.onStartCommand(intent, flags, startId);
	}
}
