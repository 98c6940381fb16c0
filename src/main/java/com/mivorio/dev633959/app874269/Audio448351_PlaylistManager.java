/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the status both in a field and in private SharedPreferences, so static queries such
 * as isLoading can read it without a service instance. The static currentPlaylist links the steps:
 * a successful load or expand stores its result there, and later expand and save requests read it.
 * A cancel request is handled on the main thread in onStartCommand while the worker is busy, and
 * onDestroy cancels unfinished work too.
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

public class Audio448351_PlaylistManager extends IntentService {

    private final static String PERSISTENT_PREFS_NAME = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager";
    private final static String PREFS_STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.mivorio.dev633959.app874269.Audio448351.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev633959.app874269.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Holds the last value written by setStatus; broadcastError copies it, so callers set the
     * status first. It is volatile because onDestroy reads it on the main thread while the worker
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only in onStartCommand on the main thread and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save on the worker and read from the main thread to cancel it,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives each service instance; it is written by a successful load
     * or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio448351_PlaylistManager() {
        super(Audio448351_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448351_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept a saved file of any age; a load intent
        // without this extra gets a one-day limit in onHandleIntent instead.
        final long MAX_AGE_MILLISECS = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A cancelled open returns null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
                    // With the one-day limit of 86,400,000 ms, a file saved two days earlier has
                    // an age of 172,800,000, so it is marked STALE and null is returned. A
                    // negative age, from a save time later than now, is also STALE.
                    long age = now - fileLoader.savedAtMillis;
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        loadedPlaylist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PERSISTENT_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                String statusName = prefs.getString(PREFS_STATUS_KEY, status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PERSISTENT_PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio448351_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Success broadcasts PLAYLIST_SAVED with
     * the file name and returns early; every other path, including an IOException from save, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if ((pl != null && fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(pl);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The status is set before broadcastError because the broadcast copies the status field
        // into its extras.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * commit writes synchronously, so the static status queries see the new value before the
     * worker moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PERSISTENT_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * File name and playlist id are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Service lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker; a cancel
        // queued behind the running request would only be handled after it finished. The cancel
        // intent is still passed on, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running. Otherwise an active load or save
        // is told to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isLoading() || fileLoader.isSaving()) {
                    fileLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent sends 0, which
                // turns the age check off.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(fileName, MAX_AGE_MILLISECS);
                    // loadedPlaylist will be null if the load was cancelled
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The load was cancelled. Broadcast lack of success.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        // Broadcast success
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Broadcast lack of success
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason (STALE, NOT_FOUND or ERROR_LOADING).
                        loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expanding works on the playlist left by the last successful load or expand; with
                // none, the request ends in ERROR_EXPANDING with no playlist id.
                Playlist pl = (currentPlaylist);
                if (pl != null) {
                    String plId = pl.id;
                    // Each id defaults to 0 when absent, yet all four go to getStringArray, which
                    // throws Resources.NotFoundException for an id that is not a string-array
                    // resource.
                    final int FILES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name also passes this test, so with the flag set savePlaylist is
                    // reached and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier ends the request here, before any resources
                    // are read.
                    if (cancelled) {
                        // The expand was cancelled. Broadcast lack of success.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id); // Need to broadcast the playlist's ID
                        return;
                    } else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(FILES_ID);
                                String[] titles = resources.getStringArray(TITLES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_ID);
                                String[] trackTypes = resources.getStringArray(TRACK_TYPES_ID);
                                // The expanded copy keeps the source playlist's format version,
                                // expanded flag, priority and image URL; only id and name go
                                // through the constructor.
                                expander.formatVersion = pl.formatVersion;
                                expander.expanded = pl.expanded;
                                expander.priority = pl.priority;
                                expander.imageUrl = pl.imageUrl;
                                expandedPlaylist = (expander.addTracks(files, titles, descriptions, trackTypes)).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build takes precedence, so a playlist built
                    // before the expander saw the cancel is neither stored nor broadcast.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId); // Need to broadcast the playlist's ID
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced, and the optional save that follows writes this expanded
                        // version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);  // Need to broadcast the playlist's ID
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and with no current playlist it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist pl = (currentPlaylist);
                savePlaylist(pl, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
