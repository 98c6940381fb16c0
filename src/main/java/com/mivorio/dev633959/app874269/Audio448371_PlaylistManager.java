/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping a single shared playlist in a static field that the expand and save actions read. Each
 * step records a PlaylistStatus in private SharedPreferences, so other components can query
 * progress through readStatus and the isX helpers. Outcomes go out as local broadcasts carrying
 * the file name, playlist id or status name. Cancel requests are caught in onStartCommand on the
 * main thread, which sets a flag, cancels the active loader or expander and stops the service.
 */
package com.mivorio.dev633959.app874269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448371_PlaylistManager extends IntentService {

	// Broadcast & Intent Actions
	public static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.CANCEL";
	
	// Broadcast & Intent Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum file age in milliseconds. Zero or less turns the staleness check off, and when the
	 * extra is absent the load path uses one day.
	 */
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS";
	
	// For expanding
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when EXTRA_FILENAME is the empty string. A missing file name still allows the flag,
	 * and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Unlike the loaded broadcast, this one carries EXTRA_STATUS, which tells receivers why the
	 * load gave no playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.ERROR";
	
	public Audio448371_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio448371_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service. Because the max age is 0, the age check in
	 * loadPlaylist is skipped and the file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		
		final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, 
								null, context, Audio448371_PlaylistManager.class);
				
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		
		// Force load
		intent.putExtra(EXTRA_MAX_AGE,  0L);
		
		return intent;
	}
	
	/**
	 * Mirrors the last value written by setStatus. It is volatile because the worker thread writes
	 * it while onDestroy and onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	// File and expander
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * These hold the operation in flight so that onStartCommand and onDestroy, running on another
	 * thread, can cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// The only current playlist
	private static Playlist currentPlaylist;
	

	/**
	 * Returns the loaded playlist, or null after setting ERROR_LOADING, STALE or NOT_FOUND. A
	 * cancelled load returns null and leaves the status unchanged, so the caller must check
	 * cancellation itself. For example, with maxAge 86,400,000 and a file saved 90,000,000 ms
	 * before the request, the age exceeds the limit and the result is STALE. A negative age,
	 * meaning a save time after the request, is STALE too.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliSeconds) {

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		} 
		
		Playlist playlist = null;
		
		try {
			
			// The time is taken before loading, so the age is measured from when the request
			// started, not from when the read finished.
			long timestamp = System.currentTimeMillis();
			
			playlistFile.load(this, playlistFileName);
			
			// A failed load sets ERROR_LOADING; a cancelled one returns without setting a status.
			if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return null;
			}
			
			// Check file date
			long ageInMilliSeconds = timestamp - playlistFile.savedAtMillis;
			if (maxAgeInMilliSeconds > 0 && (ageInMilliSeconds < 0 || ageInMilliSeconds > maxAgeInMilliSeconds)) {
				setStatus(PlaylistStatus.STALE);
						
				return null;
			}
			
			// The playlist is built only after the freshness check passes, so a stale file never
			// reaches AudioService.
			playlist = playlistFile.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears about the playlist before the PLAYLIST_LOADED broadcast goes out
			// in onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			
		}  catch (FileNotFoundException fnfe) {
			
			// FileNotFoundException is a subclass of IOException, and catching it first is what
			// separates NOT_FOUND from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
					
			return null;
			
		} catch (IOException ioe) {
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
			
			return null;
		} 
		
		return playlist;
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN if nothing
	 * was stored. valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}			
		}
		
		return status;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant above, but not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Bad input gives ERROR_SAVING and an error broadcast. Otherwise the status goes SAVING, the
	 * file is written, and then the status is SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an error broadcast if an IOException occurs. The new loader is stored in
	 * playlistFile so the cancel paths can reach it.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		
		if (playlist == null || 
			playlistFileName == null || "".equals(playlistFileName)) {

			setStatus (PlaylistStatus.ERROR_SAVING);
			
			// Nothing to save
			broadcastError(playlistFileName, null);
			
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// allowed to finish.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
			
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, playlistFileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();

			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		
		broadcastManager.sendBroadcast(intent); 
	}
	
	/**
	 * commit() writes synchronously, so readStatus in any component sees the new value once this
	 * returns. The blocking write happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status current at call time, so every caller sets the status first.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent); 
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any component
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up before any intent is handled, and every broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is loading or saving gets its cancel mode set, except while the status is
	 * SAVING. A pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any long loading operations
		if (status != PlaylistStatus.SAVING && 
			playlistFile != null &&
			(playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = (intent == null) ? null : intent.getAction();
		
		if (intent == null) {
			return;
		}
		
		// Handle requested action

		////////////////////////////////////////////////////////////////////////////////
		// LOAD PLAYLIST
		//
		if (ACTION_PLAYLIST_LOAD.equals(action)) {
		
			// LOADING is recorded before the file name is validated, so isLoadingOrExpanding
			// reports true as soon as handling begins.
			setStatus(PlaylistStatus.LOADING);
									
			final Playlist newPlaylist;
			
			String playlistFileName = 
					intent.getStringExtra(EXTRA_FILENAME);
			
			long maxAgeInMilliSeconds = 
					intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			
			if (playlistFileName == null || "".equals(playlistFileName)) {

				setStatus (PlaylistStatus.ERROR_LOADING);
				
				broadcastError(playlistFileName, null);
				
				return;
			}
			
			
				
			newPlaylist = loadPlaylist(playlistFileName, maxAgeInMilliSeconds);
				
			// Checked after loadPlaylist returns. A cancel overrides whatever status it set, and
			// any playlist it produced is discarded without replacing currentPlaylist.
			if (cancelled ||
				(playlistFile != null && 
				 playlistFile.isCancelled()) ||
				(playlistExpander != null && 
				 playlistExpander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(playlistFileName, null);
				
				return;
			}
			
			if (newPlaylist != null) {
				
				if (newPlaylist != null) {
					
					final Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist changes only on a successful load, so a failed load keeps
					// the previous playlist.
					currentPlaylist = newPlaylist;
					
					reply.putExtra(EXTRA_FILENAME, playlistFileName);
					reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(reply);
				}
				
				return;
				
			} else { // Could not load
				
				final Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				reply.putExtra(EXTRA_STATUS, status.name());
				reply.putExtra(EXTRA_FILENAME, playlistFileName);
				
				broadcastManager.sendBroadcast(reply);
				
				return;
			}
			
		} 
		
		////////////////////////////////////////////////////////////////////////////////
		// EXPAND CURRENT PLAYLIST
		//
		else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
		
			setStatus(PlaylistStatus.EXPANDING);
									
			final String currentPlaylistId;
			final String playlistFileName;
			boolean saveAfterExpanding;
			
			// Each id has to name a string array, because getStringArray throws
			// Resources.NotFoundException for an id with no array, such as the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

			saveAfterExpanding = ("".equals(playlistFileName)) ? false :
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Takes one snapshot of the static field, so the whole expansion works on a single
			// playlist.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				currentPlaylistId = playlist.id; 
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
						
				return;
			}
							
			final Playlist expandedPlaylist;
			
			if (cancelled) {
				expandedPlaylist = null;

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlist.id);
				
				return;
			} else if (playlist != null) {
				
				final Resources resources = getResources();
				if (resources == null) {
					expandedPlaylist = null;
				} else {
					
					
					// The expander starts from the current playlist's four arrays. addTracks then
					// receives the resource arrays, and build() yields a new playlist.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander == null) {
						expandedPlaylist = null;
					} else {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						playlistExpander.files = playlist.files;
						playlistExpander.titles = playlist.titles;
						playlistExpander.descriptions = playlist.descriptions;
						playlistExpander.trackTypes = playlist.trackTypes;

						expandedPlaylist = 
						playlistExpander.addTracks(
									files, 
									titles,
								    descriptions,
									trackTypes).build();					
					}					
				}
			} else {
				expandedPlaylist = null;
			}
			
			// Cancellation is checked after build(), so a cancelled expansion never replaces
			// currentPlaylist or reaches AudioService.
			if (playlistExpander != null && playlistExpander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, currentPlaylistId);
				
				return;
			}
			
			if (expandedPlaylist != null) {
				
				// EXPANDED is set before AudioService and receivers are told. If a save follows,
				// the status moves on to SAVING, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					
					final Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = expandedPlaylist;
					
					reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
					broadcastManager.sendBroadcast(reply);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistFileName);
				}
				
				return;
				
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				
				return;
			}
		} 
		
		else if (ACTION_PLAYLIST_SAVE.equals(action)) {
		
			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
			// file name.
			setStatus(PlaylistStatus.SAVING);
						
			String playlistFileName = 
					intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever playlist is current, under the requested name, whichever file it came
			// from.
			Playlist playlist = currentPlaylist;

			savePlaylist(playlist, playlistFileName);

		}
		
		else if (ACTION_CANCEL.equals(action)) {
		
			// Cancelling is handled in onStartCommand

		}
		
		// Unknown, nothing to do
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// Mark cancelled to stop loading and expanding
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
