/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. LOAD reads a
 * file into the static shared playlist. EXPAND builds a fuller playlist from four string-array
 * resources on top of that playlist and may then save it. SAVE writes the shared playlist to a
 * file. Every state change goes through setStatus, which also stores the status name in private
 * shared preferences so the static busy checks can read it from any context, while a CANCEL intent
 * is handled at once on the main thread.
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

public class Audio448352_PlaylistManager
extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it and EXPAND and SAVE
     * read it, so those two need an earlier load or a setSharedPlaylist call.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the stored status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio448352_PlaylistManager() {
        super("Audio448352_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent whose max age of 0 turns off the staleness check in
     * loadPlaylist, whereas a LOAD intent without that extra gets one day from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.LOAD", null, context, Audio448352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file. A cancelled load sets no
     * status, so the caller's status stays; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus failure;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Holds the start time; subtracting the file's save time later turns it into the
            // file's age, so a start at 10,000 and a save at 4,000 gives 6,000, which a max age of
            // 5,000 rejects as STALE.
            long age = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A failed load sets ERROR_LOADING here, while a cancelled one returns with the status
            // still LOADING for onHandleIntent to replace with CANCELLED_LOADING.
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            age -= this.loader.savedAtMillis;
            // a positive max age rejects files older than it or dated in the future
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The status becomes FRESH and the audio service is told before the caller broadcasts
            // PLAYLIST_LOADED.
            Playlist playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            failure = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(failure);
        return null;
    }

    /**
     * Lets any caller holding a ContextWrapper check progress without the service instance, giving
     * UNKNOWN when no status was ever stored; valueOf throws for a stored string that names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) return fallback;
        if (!sharedPreferences.contains("STATUS")) return fallback;
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Prefix shared by every action and broadcast name used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; without them, as after a failed write,
     * it ends in ERROR_SAVING and an ERROR broadcast whose file name may be null. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The field is set first so broadcasts built right after see it, then commit writes the name
     * synchronously under STATUS, so a readStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
    }

    /**
     * Sends the current status, so each caller sets the failure status before calling; the file
     * name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (Audio448352_PlaylistManager.readStatus(contextWrapper) != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * EXPANDING counts as busy both here and in isBusySaving.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio448352_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING) return true;
        if (playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio448352_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING) return true;
        if (playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every outcome path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is switched to CANCEL only when the status is not SAVING, so a save in progress
        // is left to finish; a pending or running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent, which is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
            // A missing max age defaults to one day.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load even when a playlist came back, so a
                // cancel during the load broadcasts CANCELLED_LOADING and leaves the shared
                // playlist unchanged.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist == null) return;
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast so a receiver calling
                    // getSharedPlaylist gets the one just loaded.
                    sharedPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else {
                // A null or empty file name fails the load without touching any file.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
        }
        if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding builds on whatever LOAD or setSharedPlaylist left; with none it ends in
            // ERROR_EXPANDING and an error broadcast with neither file name nor id.
            Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Resource ids missing from the intent come through as 0.
            int filesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
            // An empty name turns saving off, but a null name with the flag set still leads to
            // savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // A CANCEL that arrived before the worker got here stops the expand before any
            // resources are read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = playlist != null ? this.getResources() : null;
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.artist = playlist.artist;
                        this.expander.artworkUrl = playlist.artworkUrl;
                        this.expander.album = playlist.album;
                        this.expander.genre = playlist.genre;
                        // The four arrays go in the same order as their ids, and the new playlist
                        // takes the shared playlist's id, name, artist, artwork, album and genre.
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during the build is checked before the result is used, so a cancelled
            // expand never replaces the shared playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // The order is EXPANDED, then the audio service, the shared playlist and the
                // broadcast, and only then the optional save, so SAVING and SAVED follow EXPANDED.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = expanded;
                    expandedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                if (!saveAfterExpanding) return;
                this.savePlaylist(expanded, filename);
                return;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
        }
        if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here even when savePlaylist then rejects its input and switches to
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread rather than queued behind running work; the
        // intent still goes on to super, and onHandleIntent later matches no action for it.
        if (intent != null && "com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
