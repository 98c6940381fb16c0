/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Load, expand and save intents queue up and run one at a time through
 * onHandleIntent. A cancel intent is acted on in onStartCommand, so it can reach the loader or
 * expander while queued work is still running. Each state change goes through setStatus, which
 * keeps it in memory and in shared preferences, so the static queries can read it without a live
 * instance. The loaded or expanded playlist is kept in a static field that later expand and save
 * requests read, so those requests rely on an earlier load or a call to setCurrentPlaylist.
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

/**
 * Class for loading, expanding and saving playlists in a background thread, reporting the results as broadcasts
 */
public class Audio448363_PlaylistManager extends IntentService {

    /**
     * Written by handleCancel on the main thread and read on the worker thread, hence volatile.
     * Only handleCancel assigns it, and nothing clears it, so every later load or expand handled
     * by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader most recently created for either a load or a save. handleCancel and onDestroy set
     * its cancelMode from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by handleExpand so that handleCancel and onDestroy can cancel a running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS, so callers must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared by all of them. It is replaced
     * after each successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate. Every broadcast in this class depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio448363_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio448363_PlaylistManager");
    }

    /**
     * Method for constructing the Intent that can be used to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio448363_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age, overriding the
        // one-day default that handleLoad would otherwise use.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Method for loading a playlist from a file; called from onHandleIntent
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                // May throw FileNotFoundException, which maps to NOT_FOUND, or another
                // IOException, which maps to ERROR_LOADING.
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, playlist stays null; a
                // failed one sets ERROR_LOADING, a cancelled one keeps whatever the caller set.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: loaded at 10:00 and saved at 09:00 gives 3,600,000 ms, which is
                    // within the default 86,400,000 ms, so the playlist is FRESH. A negative
                    // delta, where the save time is later than now, counts as STALE whenever
                    // maxAge is positive.
                    long deltaTime = loadTime - loader.savedAtMillis;
                    // A non-positive maxAge accepts a playlist of any age
                    if (maxAge <= 0 || (deltaTime >= 0 && deltaTime <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before handleLoad sends its broadcast, and it is
                        // told even if a cancel check in handleLoad later drops this playlist.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        // A stale playlist is not built, so null is returned and handleLoad
                        // broadcasts PLAYLIST_NOT_LOADED carrying the STALE status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first or the
                // more general handler would take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Method for retrieving the current status of the Playlist Manager.
     * Can be called without instantiating an Audio448363_PlaylistManager object,
     * allowing clients to query the status of the PlaylistManager even when an object isn't instantiated
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String s = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                // The stored value is a constant name written by setStatus; valueOf turns it back
                // into the enum.
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }

    /**
     * Returns the prefix of the action names used by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Method for saving a playlist to a file; called from onHandleIntent
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy acts on the saving loader rather
            // than on an earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                // Set only after save returns without throwing, so any IOException falls through
                // to the error broadcast.
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                //Send a broadcast that playlist has been saved
                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveIntent);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Send a broadcast that playlist has not been saved
        if (!saved) {
            // Overwrites SAVING, and the error broadcast sends this status together with the
            // filename, which may be null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the status is stored before the next step runs and
        // static getStatus calls see it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error, with the filename and playlist id when given
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at send time, so the broadcast carries whatever status the caller set
        // just before.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expansion can end by saving the playlist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so a save in progress can
        // finish. In any other state a loader that is loading or saving is told to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /* This handler is called on a background thread
        We broadcast end-results
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {   // Cancel synchronously, not queued behind the running work
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread at once. The intent is still passed to super, so it is
                // queued as well, but onHandleIntent ignores it.
                handleCancel(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist
     */
    private void handleLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If playlist isn't null and not cancelled, send a broadcast
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // The cancel check comes first, so a playlist that loaded just before a cancel is
                // neither stored as current nor announced.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {

                //Successfully loaded Playlist - Send a broadcast Intent with the PlayList Id

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored as current so that later expand and save requests act on it.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                //Unsuccessful
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the failure, for example STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);

            }
        } else { //No filename passed
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    /**
     * Expand the current playlist
     */
    private void handleExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        String playId = null;
        // This local copy keeps the playlist read at the start, while setCurrentPlaylist stores the
        // expanded one.
        Playlist currentPlaylist = Audio448363_PlaylistManager.currentPlaylist;
        if (currentPlaylist != null) {
            playId = currentPlaylist.id;
            String[] filenames;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            boolean saveAfterExpanding = false;

            // Each resource id defaults to 0 when its extra is absent.
            int filenamesID = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
            int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false. In that case
            // savePlaylist later reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saveAfterExpanding = true;
            if (cancelled) {
                // Playlist has not yet been expanded - if cancelled, set CANCELLED_EXPANDING and broadcast error
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and name, then copies
                    // over its author, description, genre and artwork.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.name);
                    if (expander != null) {
                        filenames = resources.getStringArray(filenamesID);
                        titles = resources.getStringArray(titlesID);
                        descriptions = resources.getStringArray(descriptionsID);
                        trackTypes = resources.getStringArray(trackTypesID);
                        expander.author = currentPlaylist.author;
                        expander.description = currentPlaylist.description;
                        expander.genre = currentPlaylist.genre;
                        expander.artwork = currentPlaylist.artwork;
                        // The four arrays are passed together as per-track data, and build returns
                        // the expanded playlist.
                        playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander may have been cancelled from the main thread by handleCancel while it
            // was building.
            if (expander != null && expander.isCancelled()) {
                //Expansion cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    //Send a Broadcast notification
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the static current playlist with the expanded one, while the
                        // local copy still holds the original.
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    //Save when required
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playId);
                }
            }
        } else { //No current playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playId);
        }
    }

    /**
     * Save the current playlist to a File
     */
    private void handleSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist has been loaded or set, this is null and savePlaylist broadcasts
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
    }

    /**
     * Cancel any ongoing loading or expanding and stop the service
     */
    private void handleCancel(Intent intent) {
        // The worker thread reads this flag in handleLoad and before an expansion starts, while
        // the loader and expander are also told to cancel directly.
        cancelled = true;
        if (loader != null)
            loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        if (expander != null) {
            expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels the loader and expander again if
        // they are still busy.
        stopSelf();
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Message sent to PlaylistManager indicating cancel
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Prefix for the intent extras, which is separate from the action and broadcast prefix above.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev633959.app874269.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAMES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file shared by setStatus and the static getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev633959.app874269.Audio448363.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
