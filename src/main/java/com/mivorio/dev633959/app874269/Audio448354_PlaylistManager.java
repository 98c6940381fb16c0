/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and persisted to SharedPreferences, so other components can query it through the
 * static readers even when no instance exists. Loading and saving go through a
 * Playlist.PlaylistLoader and expansion through a Playlist.PlaylistExpander; both sit in volatile
 * fields so cancel requests in onStartCommand and teardown in onDestroy can reach them from the
 * main thread. The static currentPlaylist is shared state: successful loads and expansions replace
 * it, and expand and save read it.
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

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio448354_PlaylistManager extends IntentService {
	/**
	 * setStatus writes to this preferences file and the static readStatus reads from it, so both
	 * must keep using the same name and key.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives any one service instance; callers read it after a LOADED or EXPANDED
	 * broadcast.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A max age of 0 skips the freshness check in loadPlaylist, which applies it only when it is
	 * above 0; an intent without this extra would get one day instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio448354_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance and stays
	 * LOADING or EXPANDING until a later request overwrites it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Gives UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) { 
	    // Restore preferences
	    SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    if (settings != null && settings.contains(PREF_STATUS)) {
	        status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcasts copy this field into EXTRA_STATUS, so it must be set before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset once set, so every later load or expand handled by this instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILES_RESID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The action and broadcast strings that contain Audio448354 all begin with this prefix; the
	 * extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev633959.app874269.Audio448354.PlaylistManager.";
	}

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio448354_PlaylistManager() {
		super("Audio448354_PlaylistManager");
	}

	/**
	 * Handles load, expand and save requests for the current playlist.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Save status
				setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // defaults to one day
	            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
	            // A missing or empty name fails at once without creating a loader; an empty name
	            // is still put into the error broadcast, a null one is not.
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
		            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		            // Checked after the load returns, so a load that finishes after a cancel
		            // arrived is still discarded; a cancelled expander left from an earlier expand
		            // request also counts.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		            } else {
			            if (playlist != null) {
			                broadcastPlaylistLoaded(playlist, filename);
			            } else {
			    	        // Notify caller that playlist was not loaded and set status
			    	        Intent bc = new Intent();
			    	        bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	        bc.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
			    	        // ERROR_LOADING.
			    	        bc.putExtra(EXTRA_STATUS, status.name());
			    	        bc.putExtra(EXTRA_FILENAME, filename);
			    	        broadcastManager.sendBroadcast(bc);	            	
			            }
		            }
	            }
	        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// work on a snapshot, the shared playlist may be replaced meanwhile
				Playlist source = currentPlaylist;
	        	if (source != null) {
		        	Playlist expanded = null;
		        	String playlistId = source.id;
		            // All four resource ids are expected in the intent; a missing one defaults to
		            // 0.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, but savePlaylist then rejects it and
		            // reports ERROR_SAVING.
		            boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
		            
		            // A cancel that arrived before expansion starts ends the request without
		            // building anything.
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
		            } else {
		                Resources res = getResources();
		                if (res != null) {
		                	// Playback settings are copied from the snapshot so the expanded
		                	// playlist keeps singles, repeat counts and shuffle.
		                	expander = new Playlist.PlaylistExpander(source.id, source.name);
		                	if (expander != null) {
		                		String[] files = res.getStringArray(filesResId);
		                		String[] titles = res.getStringArray(titlesResId);
		                		String[] descriptions = res.getStringArray(descriptionsResId);
		                		String[] trackTypes = res.getStringArray(trackTypesResId);
		                		expander.singles = source.singles;
		                		expander.repeatListCount = source.repeatListCount;
		                		expander.repeatTrackCount = source.repeatTrackCount;
		                		expander.shuffled = source.shuffled;
		                		expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		                }
		            }
		            // A cancel during addTracks or build is reported in place of any result.
		            if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		            } else if (expanded != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
				        Intent bc = new Intent();
				        bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        bc.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = expanded;
				        bc.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				        broadcastManager.sendBroadcast(bc);	            	
						if (saveFile) {
							savePlaylist(expanded, filename);
						}
		            } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
		            }
	        	} else {
	                // With no current playlist there is nothing to expand, and the error carries
	                // neither filename nor id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING; a null
				// currentPlaylist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            Playlist playlist = currentPlaylist;
	            savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeded, was not cancelled and passed the age
	 * check; every other path returns null with status set for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel arriving meanwhile can set its
        // cancelMode.
        this.loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return playlist;
        }
        long start;
        try {
	        start = System.currentTimeMillis();
			loader.load(this, filename);
	        // Returns null, with ERROR_LOADING for a failed load; a cancelled one leaves LOADING.
	        if (loader.hasFailed()) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	        if (loader.isCancelled() ||  loader.hasFailed()) {
	        	return playlist;
	        }
	        // Example: start 10,000 and savedAtMillis 4,000 give age 6,000, fresh under the
	        // one-day default of 86,400,000; a save time later than start gives a negative age,
	        // treated as stale.
	        long age = start - loader.savedAtMillis;
	    	if (maxAgeMilliseconds > 0) {
	    		// Verify that the loaded data is okay (not too old)
	    		if (age < 0 || age > maxAgeMilliseconds) {
	    			setStatus(PlaylistStatus.STALE);
	    			return playlist;
	    		}
	    	} 
        	// Status becomes FRESH and AudioService is told here, before the caller sends the
        	// LOADED broadcast.
        	playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
        	AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}
	
	/**
	 * Replaces the loader field with a saving loader so onDestroy and cancel requests can reach
	 * it; every path that does not reach saved = true ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		        try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bc = new Intent();
					bc.setAction(BROADCAST_PLAYLIST_SAVED);
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bc);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates both the field and the persisted copy read by readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus on another thread sees the new value once
		// setStatus returns.
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null) {
	        editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	        	// Commit the edits!
	        	editor.commit();
	        }
        }
	}
	
	/**
	 * Every caller calls setStatus first, so EXTRA_STATUS names the failure that caused this
	 * broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_PLAYLIST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled; each broadcast method relies on it being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running while status is SAVING, so a file write is not cut
		// short; loads and other loader work are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL_PLAYLIST.equals(action)) {
	        	cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}				
				stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * currentPlaylist is replaced before the broadcast so receivers can fetch it through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {    	
        // Notify caller of status
        // broadcast that playlist has been loaded
        Intent bc = new Intent();
        bc.setAction(BROADCAST_PLAYLIST_LOADED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        bc.putExtra(EXTRA_FILENAME, filename);
        bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bc);
    }
}
