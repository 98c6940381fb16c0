/*
 * Loads, expands and saves a playlist on the service's worker thread, one queued intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE
 * actions. LOAD goes through loadPlaylist. EXPAND builds a new playlist from string-array
 * resources and can then call savePlaylist. SAVE calls savePlaylist on the static current
 * playlist. Each step records progress with setStatus, which keeps a volatile field and a
 * shared-preferences copy that the static query methods read. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the loader and expander the worker is using;
 * the worker checks these flags after its long steps.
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

public class Audio448353_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives one service instance. A successful LOAD or EXPAND sets it before
    * broadcasting, and SAVE reads it.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy write
    * them on the main thread while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches read it.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status passed to setStatus. broadcastError and the
    * PLAYLIST_NOT_LOADED broadcast read it, while the static queries read the persisted copy.
    */
   private volatile PlaylistStatus status;

   public Audio448353_PlaylistManager() {
      super("Audio448353_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Matches the start of the action and broadcast names used below, but not the extra keys, which
    * use a different prefix.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.";
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when the
    * age limit is above 0. Without this extra, onHandleIntent would fall back to one day.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.LOAD", null, context, Audio448353_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
    * IllegalArgumentException if the stored text names no PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
      }

      return status;
   }

   /**
    * True only while the persisted status is EXPANDING.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True for SAVING or EXPANDING, the two states in which EXPAND may still write a file.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      boolean result;
      if(status == PlaylistStatus.SAVING) {
         result = true;
      } else if(status == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True for LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      boolean result;
      if(status == PlaylistStatus.LOADING) {
         result = true;
      } else if(status == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancelling here matters because onHandleIntent runs intents one after another, so a queued
    * CANCEL would reach it only after the running work finished. The intent is still passed to
    * super and later lands in the no-op CANCEL branch of onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // A loader is left alone while the status is SAVING, so a save in progress is not aborted
      // when the service is destroyed. Loads are cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
         this.playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         String fileName;
         if("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // A result is used only if neither this service nor the loader nor the expander was
               // cancelled. Otherwise status becomes CANCELLED_LOADING and an ERROR broadcast
               // carries the file name.
               if(!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        setCurrentPlaylist(loaded);
                        loadedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  // The STATUS extra carries what loadPlaylist set: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(broadcast);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            // Reached when the FILENAME extra is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = getCurrentPlaylist();
            if(source != null) {
               String playlistId = source.id;
               // The caller must supply all four array resource ids. The default 0 is not a valid
               // resource id, and Resources.getStringArray throws Resources.NotFoundException for
               // it.
               int filesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               fileName = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // Saving after expansion is considered only when FILENAME is not the empty string.
               // savePlaylist rejects a null name itself.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expanded;
               // A CANCEL that arrived before expansion started ends here, reporting the source
               // playlist's id.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander takes the source's id and name, and the lines below copy its
                     // author, image URL, description and link, so the expanded playlist keeps the
                     // source's identity and metadata.
                     this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = source.author;
                        this.playlistExpander.imageUrl = source.imageUrl;
                        this.playlistExpander.description = source.description;
                        this.playlistExpander.link = source.link;
                        // The four arrays are handed over together as read from resources.
                        expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Cancellation is checked even when build returned a playlist, so a cancelled
               // expansion is reported as CANCELLED_EXPANDING and its result is discarded.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the new playlist before the static field is
                  // replaced and receivers are notified.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     setCurrentPlaylist(expanded);
                     expandedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // The save runs in this same worker call, so status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               return;
            }

            // No current playlist to expand, so the error carries neither file name nor id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current now. If none is set, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = Audio448353_PlaylistManager.currentPlaylist;
            fileName = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
            return;
         }

         if("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
            ;
         }
      }

   }

   /**
    * Returns null on cancel, read failure, missing file or staleness, and records the outcome.
    * Outcomes are FRESH, STALE, ERROR_LOADING or NOT_FOUND; a cancel leaves LOADING in place.
    * onHandleIntent uses that status to pick its broadcast.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Stored in the field before reading, so a CANCEL or onDestroy on the main thread can reach
      // this loader.
      this.playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.playlistLoader != null) {
         PlaylistStatus errorStatus;
         try {
            // Taken before the read, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            // A cancelled read returns null and leaves the status as it was; a failed one sets
            // ERROR_LOADING.
            if(this.playlistLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
               // Example: saved at 1,000,000 and now is 91,000,000 gives an age of 90,000,000 ms.
               // That exceeds a limit of 86,400,000, so the result is STALE. A negative age,
               // meaning the saved time is later than now, is also STALE.
               long age = now - this.playlistLoader.savedAtMillis;
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.playlistLoader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is notified only for a fresh load.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException notFound) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioError) {
            ioError.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Rejects a null playlist and a null or empty file name with ERROR_SAVING. Otherwise it writes
    * through a loader built from the playlist and broadcasts PLAYLIST_SAVED, or ERROR_SAVING on an
    * IOException.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the field so onDestroy can see this loader. onDestroy skips cancelling it
         // while the status is SAVING.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader != null) {
            try {
               this.playlistLoader.save(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_SAVED");
               savedIntent.addCategory("android.intent.category.DEFAULT");
               savedIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException ioError) {
               ioError.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
            }
         }
      }

   }

   /**
    * The field is updated first, so broadcastError, called right after, reads the new value.
    * commit writes synchronously, so getStatus called from any context sees the change as soon as
    * this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * STATUS comes from the current field, so callers set the status before calling this. FILENAME
    * and PLAYLIST_ID are added only when non-null, so receivers must treat both as optional.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }
}
