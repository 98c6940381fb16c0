/*
 * Keeps a per-file cache of downloaded audio and runs it as an Android service that other
 * components start with actions or bind to. The current AudioCacheMap belongs to currentFilename,
 * while other maps live in a static registry keyed by file name. Loading, saving, downloading and
 * cross-file updates are handed by intent to AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater. Their results come back as local broadcasts to four inner receivers, which
 * update item states, the pending-download set and the active-download count, and re-broadcast
 * AudioCache events. While the count is above zero the service stays in the foreground with a
 * progress notification; at zero, unsaved changes are saved and the foreground ends. onCreate must
 * run first, since it sets up the broadcast manager, the notification manager and the receivers
 * that everything else relies on.
 */
package com.mivorio.dev633959.app874269;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and updates from AudioCacheManager go to cacheMap. Once onDestroy has set it to
 * null they become no-ops, or return false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Number of downloads this service counts as running. enqueueDownload raises it by one for
     * each download it starts. It drops on DOWNLOADED, CANCELLED or ERROR, or on the updater's
     * replies, for a download of the current file or one still pending. It is clamped at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When non-null, it is told about each item status change after the local STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheManager.StatusListener externalListener;
    /**
     * Each receiver is null until onCreate registers it, and onDestroy sets it back to null after
     * unregistering it, so the null checks allow one registration and one removal each.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Static registry from cache file name to its map, shared by every instance of the service and
     * created lazily by putCacheMap; since it is a ConcurrentHashMap, the callers' checks keep
     * null names and maps out of it.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Name of the cache file that cacheMap belongs to, stamped on each download started now. Empty
     * means no file has been chosen yet, and setCurrentFile then keeps the current, unsaved map.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end; each saver outcome starts it if it is non-empty
     * and then clears it.
     */
    private String nextFilename = "";
    /**
     * Name of the running plain load. loadFile drops a second request for it, and only loader
     * broadcasts for this name are acted on. It is empty or null when idle and is reset to empty
     * in onCreate and onDestroy.
     */
    private String loadingFilename = null;
    /**
     * Name of the running save, used like loadingFilename: startSaver ignores a repeat, and saver
     * broadcasts for other names are dropped.
     */
    private String savingFilename = null;
    /**
     * Wall-clock milliseconds of the last change and the last completed save; hasChanged compares
     * them, e.g. a change at 5000 after a save at 4000 means there is something unsaved.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Source URIs of downloads still counted in activeDownloads. It is set back to null whenever
     * it becomes empty, which is why each use checks for null and isDownloading treats null as
     * nothing pending.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Turns the outcome of a deletion done by a map into a DELETED broadcast, or into an ERROR
     * broadcast carrying the key and a formatted message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run top to bottom, so deleteListener is already set here; placed above
     * it, this line would pass null. This map serves until setCurrentFile or a load replaces it,
     * and it gets its status listener in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    /**
     * Routes every status change of a map it is attached to into onItemStatusChanged.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.onItemStatusChanged(key, state);
        }
    };
    /**
     * The manager is fetched in onCreate; getNotificationBuilder builds the builder once and
     * reuses it, so each progress update edits the same notification settings.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    // Remembers cache files that no longer exist so they are not requested again.
    private static void markNotFound(Context context, String filename) {
        // Null and empty names are skipped, so a bare prefix key is not written.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor ed = settings.edit();
        if (ed == null) {
            return;
        }
        // The key prefix and the preferences file name must match what requestLoad reads; apply
        // writes in the background and reports no failure.
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Returns without starting anything when a save of the same name is already running, so
        // repeated calls do not stack saves.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Only the file name travels in the intent; the map itself can be reached by that name
        // through the static registry.
        putCacheMap(filename, map);
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
        // Set before the start so a second call in the meantime returns early; the saver receiver
        // clears it on SAVED, CANCELLED or ERROR.
        this.savingFilename = filename;
        // startForegroundService lets the saver start while the app is in the background on
        // Android 8 and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is cached under filename, a load starts and a map is registered under that name:
     * with canSave the outgoing map itself, else a fresh one. Otherwise the cached map is reused,
     * and with canSave it first absorbs the entries of the outgoing map. With canSave nothing
     * unsaved is lost.
     */
    private void switchFile(String filename, boolean canSave) {
        AudioCacheMap cached = getCacheMap(filename);
        if (cached == null) {
            // Example: the current map holds item X and file "b" is not registered. With canSave
            // the same object, still holding X, is registered under "b". Without it a fresh empty
            // map is used and X is not carried over.
            this.cacheMap = canSave && this.cacheMap != null ? this.cacheMap : new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            // Registered before loadFile, so a later LOADED for this name finds the entry through
            // getCacheMap.
            putCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            // A registered map can carry the listeners of an earlier instance, or none because
            // onDestroy clears them, so both are bound to this service again.
            cached.deleteCallback = this.deleteListener;
            cached.statusListener = this.statusListener;
            // The identity check keeps a map from merging into itself, as happens when a load of
            // the current file finds the map registered by the branch above.
            if (canSave && this.cacheMap != null && cached != this.cacheMap) {
                cached.merge(this.cacheMap);
            }
            this.cacheMap = cached;
        }
        this.currentFilename = filename;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts when its AUDIO_CACHE_FILENAME equals
     * the current file or the current map already holds the URI; CANCELLED and ERROR also accept a
     * URI that is still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String from;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.AUDIO_CACHE_FILENAME");
            // enqueueDownload stamps each request with the file that was current then, so a
            // download started before a file switch no longer matches here.
            boolean isForCurrentFilename = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // DOWNLOADING marks the item and adds it to the pending set without raising
            // activeDownloads; the set keeps a single entry for a URI already added by
            // enqueueDownload.
            if ("com.mivorio.dev633959.app874269.FileDownloader.broadcast.DOWNLOADING".equals(action) && (from = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI")) != null && from.length() > 0 && (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from))) {
                String to = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.TO_PATH");
                AudioCacheService.this.cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                AudioCacheService.this.addPendingDownload(from);
                AudioCacheService.this.broadcastDownloading(from, to);
            }
            // Both branches below can run for one DOWNLOADED: a URI held by the current map but
            // started for another file is updated here and also handed to the updater.
            if ("com.mivorio.dev633959.app874269.FileDownloader.broadcast.DOWNLOADED".equals(action) && (from = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI")) != null && from.length() > 0) {
                if (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from)) {
                    String to = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setDownloaded(from, true);
                    AudioCacheService.this.cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
                    // With AUTOPLAY, the caller's PendingIntent is fired once the file is in
                    // place; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a counted download may lower activeDownloads: one for the current file,
                    // or one still pending. This must be worked out before the URI leaves the
                    // pending set below, or isDownloading would report false.
                    boolean haveDownload = isForCurrentFilename;
                    if (!haveDownload) {
                        haveDownload = AudioCacheService.this.isDownloading(from);
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(from);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(from, to);
                    // Example: with two downloads running, the count goes from 2 to 1 and the
                    // notification stays; the next one takes it from 1 to 0, which saves unsaved
                    // changes and removes the foreground notification.
                    if (haveDownload) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                if (!isForCurrentFilename) {
                    // The download belongs to another cache file, so let the updater record it there.
                    String to = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.TO_PATH");
                    // All four values are required; if any is missing, the download is not
                    // recorded in its cache file.
                    if (cacheFilename != null && !cacheFilename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                        Intent updateIntent = new Intent("com.mivorio.dev633959.app874269.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, and then the three below are set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updateIntent.putExtra("com.mivorio.dev633959.app874269.extra.KEY", from);
                        updateIntent.putExtra("com.mivorio.dev633959.app874269.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // PROGRESS only updates the notification; map state and counters are left alone.
            if ("com.mivorio.dev633959.app874269.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev633959.app874269.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev633959.app874269.extra.TOTAL_BYTES", 0L);
                    String name = "";
                    String path = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.TO_PATH");
                    if (path != null) {
                        name = path;
                        // The file name is cut from
                        // the last separator, with '/' tried first. Example:
                        // "/data/cache/song.mp3" gives "song.mp3". A path with neither separator
                        // is used whole.
                        int pos = name.lastIndexOf('/');
                        if (pos < 0) {
                            pos = name.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            name = name.substring(pos + 1);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress, which draws progressBytes
                    // out of totalBytes, e.g. 250000 of 1000000 as a quarter full; a missing extra
                    // reads as 0.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The id matches the one given to startForeground, so this replaces the
                    // foreground notification rather than adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev633959.app874269.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from) || AudioCacheService.this.isDownloading(from))) {
                    // A pending download of another cache file is not recorded in this map, but it
                    // still ends its count.
                    if (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from)) {
                        AudioCacheService.this.cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                    }
                    // The count drops only for a download it includes, by the same rule as for
                    // DOWNLOADED.
                    if (isForCurrentFilename || AudioCacheService.this.isDownloading(from)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev633959.app874269.FileDownloader.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from) || AudioCacheService.this.isDownloading(from)) {
                        // As for CANCELLED, a pending download of another cache file is reported
                        // and ends its count, but is not recorded in this map.
                        if (isForCurrentFilename || AudioCacheService.this.cacheMap.hasItem(from)) {
                            AudioCacheService.this.cacheMap.setState(from, CacheItem.CacheState.ERROR);
                        }
                        // Without a message, a generic ERROR with an empty FILE extra goes out;
                        // otherwise the URI and the message are sent.
                        String error = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");
                        if (error == null || error.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            AudioCacheService.this.broadcastErrorFor(from, error);
                        }
                        if (isForCurrentFilename || AudioCacheService.this.isDownloading(from)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(from);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes only for the name in savingFilename, so replies for other
     * saves are ignored. Each outcome frees the save slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app874269.AudioCacheSaver.broadcast.SAVED".equals(action) && (filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME")) != null && filename.equals(AudioCacheService.this.savingFilename)) {
                // Only SAVED records a save time; after CANCELLED or ERROR, hasChanged stays true
                // and the next saveIfChanged tries again.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastSaved(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                    // Cleared here as well, because loadFile returns without clearing it when the
                    // same name is already loading.
                    AudioCacheService.this.nextFilename = "";
                }
            }
            if ("com.mivorio.dev633959.app874269.AudioCacheSaver.broadcast.CANCELLED".equals(action) && (filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME")) != null && filename.equals(AudioCacheService.this.savingFilename)) {
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                    AudioCacheService.this.nextFilename = "";
                }
            }
            if ("com.mivorio.dev633959.app874269.AudioCacheSaver.broadcast.ERROR".equals(action) && (filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME")) != null && filename.equals(AudioCacheService.this.savingFilename)) {
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                    AudioCacheService.this.nextFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. Loads with MERGE_AND_DELETE come from requestLoad and
     * fold another cache file into the current one; plain loads come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete the loaded file.
                        boolean merged = false;
                        // The current file is not merged into itself.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            // If no map is registered under that name, nothing is merged and no
                            // LOADED broadcast goes out.
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteCallback = AudioCacheService.this.deleteListener;
                                    loadedMap.statusListener = AudioCacheService.this.statusListener;
                                    // The loaded map absorbs the current map's entries and then
                                    // becomes the current map. It is registered under the current
                                    // name, so the next save of that file writes the combined
                                    // entries.
                                    if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        loadedMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = loadedMap;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted in the background, and the result
                                // is not checked.
                                File deleteMe = AudioCacheService.this.getFileStreamPath(filename);
                                String deletePath = deleteMe.getAbsolutePath();
                                if (deleteMe.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                        }
                                    }).execute(deletePath);
                                }
                                // The merged file is marked not found so requestLoad will not ask
                                // for it again, and its registry entry is dropped.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped as a change so the next saveIfChanged writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // switchFile finds the registered map and, with canSave, pulls in entries
                        // from the outgoing map when that is a different object.
                        AudioCacheService.this.switchFile(filename, true);
                        if (filename.equals(AudioCacheService.this.nextFilename)) {
                            AudioCacheService.this.nextFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.CANCELLED".equals(action) && (filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME")) != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.loadingFilename = "";
            }
            // For merge loads, a missing file is only marked not found, with no broadcast; for the
            // plain load in progress, an ERROR broadcast goes out.
            if ("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            if ("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!merge && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads handed over to another cache file; the
     * count drops only for URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast.SAVED".equals(action) && (key = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.KEY")) != null && key.length() > 0) {
                String to = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (AudioCacheService.this.isDownloading(key)) {
                    // isDownloading returned true, so pendingDownloads is non-null here.
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, to);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // A download not counted here is still reported as downloaded.
                    AudioCacheService.this.broadcastDownloaded(key, to);
                }
            }
            // CANCELLED and ERROR from the updater send no broadcast; they only release the count
            // of a pending URI.
            if ("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast.CANCELLED".equals(action) && (key = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.KEY")) != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
            if ("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each reported status change stamps lastChangeTime, so hasChanged stays true until the next
     * SAVED.
     */
    private void onItemStatusChanged(String key, CacheItem.CacheState state) {
        this.lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, state);
        if (this.externalListener != null) {
            this.externalListener.onStatusChanged(key, state);
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored, which keeps null keys and
     * values out of the ConcurrentHashMap.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cacheMap != null) {
            caches.put(filename, cacheMap);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is held under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Strictly greater: a change in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Starts a save of the current map under currentFilename; startSaver drops the call when that
     * name is empty or is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Saves the current map under the given name, even when that name differs from
     * currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Plain load of a cache file via startService. The loader receiver takes up the result only if
     * it is the current file.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // A load started for the queued name fulfils the queue.
        if (filename.equals(this.nextFilename)) {
            this.nextFilename = "";
        }
    }

    /**
     * True only for a non-null URI still in the pending set.
     */
    final boolean isDownloading(String from) {
        return this.pendingDownloads != null && from != null && this.pendingDownloads.contains(from);
    }

    /**
     * The ArraySet is created on first use; adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String from) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(from);
    }

    /**
     * Every broadcast method sends through LocalBroadcastManager, so only receivers in this
     * process get them, with the DEFAULT category added for filters that name it.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key goes into FILE and the enum name of its state into STATUS.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is present but empty, and no ERROR_MESSAGE is set, so receivers can tell this
     * apart from broadcastErrorFor.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev633959.app874269.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing keeps the notification from
     * being swiped away, and setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * isRegistered asks whether the map knows the key at all, while isInCache asks whether the map
     * counts it as cached; both are false without a map.
     */
    @Override
    public boolean isRegistered(String cacheKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(cacheKey);
        }
        return false;
    }

    @Override
    public boolean isInCache(String cacheKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(cacheKey);
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String cacheKey) {
        return this.cacheMap != null ? this.cacheMap.getItem(cacheKey) : CacheItem.empty();
    }

    @Override
    public String getCachePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Resolves a bare file name, such as an item's fileName, to its path in the cache directory.
     */
    public String getCachedFilePath(String fileName) {
        return this.cacheMap != null ? new File(this.cacheMap.getDirectory(), fileName).getPath() : "";
    }

    @Override
    public void setItemProgress(String cacheKey, int percent) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(cacheKey, percent);
        }
    }

    @Override
    public void setItemState(String cacheKey, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(cacheKey, state);
        }
    }

    @Override
    public void setItemFlag(String cacheKey, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(cacheKey, downloaded);
        }
    }

    /**
     * An empty name is ignored and a null name throws, and the same name returns at once. With no
     * current name, the current map is kept and registered under the new name. Otherwise the old
     * map is registered under its name and saved, then the new file is taken up without carrying
     * entries over. Example: moving from "a" to "b" saves "a" and reuses or loads "b".
     */
    @Override
    public void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (this.cacheMap != null) {
                if (file.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchFile(file, true);
                    return;
                }
                putCacheMap(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            switchFile(file, false);
        }
    }

    /**
     * Asks the loader to fold another cache file into the current one, skipping names marked not
     * found and the current file. It leaves loadingFilename alone, so it does not block a plain
     * load of the same name.
     */
    @Override
    public void requestLoad(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            String lookFor = filename;
            if (lookFor.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + lookFor, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev633959.app874269.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev633959.app874269.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public boolean download(String from) {
        return enqueueDownload(from, false, false, null);
    }

    @Override
    public boolean enqueueDownload(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        String downloadPath;
        if (!isDownloading(from)) {
            if (this.cacheMap == null || from == null || from.length() <= 0) {
                return false;
            }
            // With overwrite false, a cached entry whose file still exists is set READY and
            // reported as ALREADY_IN_CACHE instead of being fetched; downloadPath is assigned only
            // when the earlier tests pass.
            if (!overwrite && this.cacheMap.isCached(from) && new File(downloadPath = this.cacheMap.getPath(from)).exists()) {
                this.cacheMap.setState(from, CacheItem.CacheState.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev633959.app874269.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", from);
                broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", downloadPath);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
            if (!CachePolicy.isCacheAvailable()) {
                return false;
            }
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter is raised and the service goes to the foreground only once the checks
            // above have passed and a download starts.
            this.activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.setState(from, CacheItem.CacheState.QUEUED);
            // The result of mkdirs is not checked; it also returns false when the directory
            // already exists.
            new File(this.cacheMap.getDirectory()).mkdirs();
            // The file name is stored on the item first, so getPath below returns the target path
            // inside the cache directory.
            String filename = this.cacheMap.makeFilename(from);
            this.cacheMap.setFilename(from, filename);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", this.cacheMap.getPath(from));
            intent.putExtra("com.mivorio.dev633959.app874269.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", autoPlay);
            // The receivers compare this with currentFilename to tell whether the download still
            // belongs to the current file.
            intent.putExtra("com.mivorio.dev633959.app874269.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra("com.mivorio.dev633959.app874269.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            intent.putExtra("com.mivorio.dev633959.app874269.extra.OVERWRITE", false);
            // Audio is asked for in the Accept header, and text/html is listed as unacceptable to
            // the downloader.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev633959.app874269.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            // Paired with the increment above; each receiver that lowers the count also removes
            // the URI from this set.
            addPendingDownload(from);
            return true;
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The count is not lowered here; the receivers
     * lower it when a cancellation broadcast arrives.
     */
    @Override
    public void cancelDownload(String from) {
        if (this.cacheMap != null && from != null && from.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(from);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev633959.app874269.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev633959.app874269.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev633959.app874269.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(final String key) {
        final String filePath;
        // It returns false when there is no map, no key, no cache, or the key is not cached. An
        // empty path counts as done.
        if (this.cacheMap == null || key == null || key.length() <= 0 || !CachePolicy.isCacheAvailable() || !this.cacheMap.isCached(key)) {
            return false;
        }
        filePath = this.cacheMap.getPath(key);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        // The file is deleted in the background, and true is returned before the outcome is known.
        // On success the item is reset and DELETED is sent; on failure an ERROR with the path is
        // sent.
        if (new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onFinished(boolean success) {
                    if (success) {
                        AudioCacheService.this.cacheMap.setDownloaded(key, false);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(key, filePath);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                }
            }).execute(filePath);
            return true;
        }
        // The file is already gone, so the item is reset without a DELETED broadcast.
        this.cacheMap.setDownloaded(key, false);
        this.cacheMap.setState(key, CacheItem.CacheState.READY);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // CachePolicy is set up first, since enqueueDownload and deleteCache ask it whether the
        // cache is available.
        CachePolicy.init(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 on; this channel id must match the builder's
        // "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is quiet and hidden on the lock screen.
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            this.notificationManager.createNotificationChannel(chan);
        }
        // A missing or EMPTY map is replaced, so the service starts with a map of its own.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // The save and load slots start free once the receivers that clear them are
                // registered.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev633959.app874269.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast arrives while the service is being torn
        // down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, since it saves that map.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to keep it from
        // calling into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every branch returns START_NOT_STICKY, so a killed service is not restarted with a null
     * intent; a null intent or action would throw here. START and SET_ITEM do nothing beyond
     * starting the service, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev633959.app874269.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev633959.app874269.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME");
            // A missing name falls back to the current file; with ONLY_IF_CHANGED, the save is
            // skipped unless hasChanged is true.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev633959.app874269.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev633959.app874269.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD")) {
                String from = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT");
                // The result of enqueueDownload is not used; outcomes reach clients by broadcast.
                enqueueDownload(from, overwrite, autoPlay, autoPlayIntent);
                return START_NOT_STICKY;
            } else if (!action.equals("com.mivorio.dev633959.app874269.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                deleteCache(intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
    }
}
