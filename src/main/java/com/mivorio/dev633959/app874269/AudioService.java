package com.mivorio.dev633959.app874269;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the screens' playlists. So far it holds the hooks through which the playlist managers hand it
 * their lists; playback comes with its own issue.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * The running service, so the static hooks work with or without one.
	 */
	private static volatile AudioService runningService;
	/**
	 * The list the service plays.
	 */
	Playlist playlist;

	/**
	 * Called on a manager's worker thread with a freshly loaded list.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist, true);
	}

	/**
	 * Called on a manager's worker thread with the seed of an expansion, the list from before it.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist, false);
	}

	/**
	 * Passes the list to the running service on the main thread.
	 */
	private static void handOver(final Playlist playlist, final boolean loaded) {
		if (playlist == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service != null) {
					service.playlistArrived(playlist, loaded);
				}
			}
		});
	}

	/**
	 * A service holding no list takes a loaded one. A seed has no tracks and is not taken: the expanded
	 * list reaches the service from its screen.
	 */
	void playlistArrived(Playlist arrived, boolean loaded) {
		if (loaded && playlist == null) {
			playlist = arrived;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		runningService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
