/*
 * Runs playlist load, expand and save requests one at a time on the background worker of an
 * IntentService, each chosen by an action string built from a shared prefix. Each request moves a
 * PlaylistStatus through setStatus, which keeps it in a field and in SharedPreferences so the
 * static helpers can read it from any ContextWrapper. The outcome goes out as a local broadcast. A
 * successful load or expand replaces the static current playlist, which later expand and save
 * requests read, so a load normally has to come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Audio448356_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is written by onHandleIntent on the worker
	 * thread and read or replaced through the package-level getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it on each load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared, so it also affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Ends with a dot so action and broadcast names can be appended directly; the preferences file
	 * name is this string without its trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio448356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so these intents accept
		// a file of any age; a load intent without this extra gets one day instead.
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio448356_PlaylistManager.currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file and key that setStatus writes, so it returns the last
		// status any instance committed, even after the service has stopped.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			state = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return state;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	public Audio448356_PlaylistManager() {
		super("Audio448356_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running while the status is SAVING is left alone, so a save is not cut short by
		// destruction; other active loads, and any running or pending expansion, are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty name fails before any loader is created; for null, the error
            // broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns, so a cancel that arrived during the load
			// discards its result; this status overrides whatever loadPlaylist set.
			if (cancelled || 
					(playlistStore != null && playlistStore.isCancelled()) || 
					(playlistExpander != null) && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + Audio448356_PlaylistManager.BROADCAST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast is sent, so receivers calling getCurrentPlaylist
				// already see the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + Audio448356_PlaylistManager.BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
            // Read once so the rest of the request works on one playlist even if the setter
            // replaces currentPlaylist meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            // Kept because currentPlaylist is later replaced by the expanded playlist, and the
            // error broadcasts still name the source.
            final String originalPlaylistId = sourcePlaylist.id;
			// Each resource id defaults to 0 when its extra is absent.
			final int filesResourceId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResourceId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
            // The save flag is read only when the name is not the empty string; a missing name
            // still reads it, and savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
            Playlist expandedPlaylist = null;
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, sourcePlaylist.id);
            	return;
            } else 			if (sourcePlaylist != null) {
            	Resources resources = getResources();
            	if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null) {
						String[] fileNames = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// The source's metadata is copied onto the expander before the resource
						// arrays are added as tracks and the result is built.
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.artwork = sourcePlaylist.artwork;
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.copyright = sourcePlaylist.copyright;
						expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}
            }
			// Catches a cancel that reached the expander while tracks were being added; whatever
			// was built is dropped.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, originalPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
            	// EXPANDED is committed before the playlist is handed on and broadcast; a
            	// following save moves the status on to SAVING and then SAVED or ERROR_SAVING.
            	this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
    			if (expandedPlaylist != null) {
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(getActionPrefix() + Audio448356_PlaylistManager.BROADCAST_EXPANDED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				currentPlaylist = expandedPlaylist;
    				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    			if (saveAfterExpanding) {
    				this.savePlaylist(expandedPlaylist, filename);
    			}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, originalPlaylistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader per request, stored in the field so a cancel request or onDestroy can reach
		// it mid-load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long currentMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.hasFailed())
	            	setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null without changing the status, leaving
				// onHandleIntent to set CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					return playlist;
				// Example: with maxAgeMillis of one day, 86,400,000, a file saved 90,000,000 ms
				// before the load began is STALE. A negative age, meaning a save time later than
				// now, is also STALE. A maxAgeMillis of 0 skips the check.
				long age = currentMillis - playlistStore.savedAtMillis;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	            	setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStore.createPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the error status and broadcast
		// after this block.
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy's SAVING check and a cancel request can find
			// it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
            	this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + Audio448356_PlaylistManager.BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus in another component reads the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status into the broadcast, so callers set the error status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent, so it can flag work
		// already running on the worker; the cancel intent is still queued and then does nothing
		// in onHandleIntent.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping leads to onDestroy, which again cancels any loader or expander still active
			// there.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each name is appended to the action prefix to form the broadcast action that receivers
	 * match.
	 */
	private static final String BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
}
