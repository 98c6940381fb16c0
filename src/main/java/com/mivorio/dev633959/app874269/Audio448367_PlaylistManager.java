/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome to in-process receivers through LocalBroadcastManager. ACTION_LOAD reads a file and can
 * reject it as too old. ACTION_EXPAND builds a new playlist from the current one plus tracks taken
 * from string-array resources, and can save it afterwards. ACTION_SAVE writes the current
 * playlist. Every step records a PlaylistStatus both in a field and in SharedPreferences, so
 * static helpers can read it from any context. The loaded or expanded playlist is kept in a static
 * field and broadcasts carry only its id.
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

import com.mivorio.dev633959.app874269.Playlist.PlaylistExpander;
import com.mivorio.dev633959.app874269.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448367_PlaylistManager extends IntentService {

   /**
    * Static, so it outlives the service instance and is shared with any caller of
    * getCurrentPlaylist and setCurrentPlaylist; broadcastPlaylist and broadcastExpandedPlaylist
    * replace it.
    */
   private static Playlist mCurrent;

   private LocalBroadcastManager mBroadcastMgr;

   /**
    * Volatile because the worker thread creates it in loadPlaylist and savePlaylist, while
    * onStartCommand and onDestroy read it on the main thread to cancel it.
    */
   private volatile PlaylistLoader mStore;

   private volatile PlaylistExpander mExpander;

   /**
    * Set only in onStartCommand when ACTION_CANCEL arrives, and checked by the worker thread
    * between steps.
    */
   private volatile boolean mCancelled;

   static final String ACTION_PREFIX = "com.mivorio.dev633959.app874269.Audio448367.PlaylistManager.";

   // --- Action and broadcast constants ---

   static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

   static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

   static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

   static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

   static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   static final String FILENAME = "com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME";

   static final String PLAYLIST_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * The prefix without its trailing dot, giving
    * "com.mivorio.dev633959.app874269.Audio448367.PlaylistManager" as the preferences file name.
    */
   static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

   static final String STATUS_EXTRA = "com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS";

   static final String MAX_AGE_MILLISECS = "com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS";

   static final String FILES_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID";

   static final String TITLES_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID";

   static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   static final String TRACK_TYPES_RES_ID = "com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   static final String PREF_STATUS = "STATUS";

   /**
    * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast copy
    * its name into STATUS_EXTRA.
    */
   private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

   // --- Static helper methods ---

   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio448367_PlaylistManager.class);
      loadIntent.putExtra(FILENAME, filename);
      // A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
      // would default to one day.
      loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
      
      return loadIntent;
   }

   /**
    * @return The current playlist
    */
   static Playlist getCurrentPlaylist() {
      return mCurrent;
   }
   
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      // Reads the value persisted by setStatus. It stays UNKNOWN until the service has stored a
      // status, and Enum.valueOf turns the stored name back into the constant.
      SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (pref != null && pref.contains(PREF_STATUS)) {
         String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }
      
      return status;
   }   
   /**
    * Sets the current playlist but does NOT change any other state of the PlaylistManager.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      mCurrent = playlist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);

      // EXPANDING counts as loading here and as saving in isSaving, because an expand can end with
      // a save.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;   
   }

   /**
    * @return Common prefix string of the actions and broadcasts of this service.
   */
   public static String getPrefix() {
      return ACTION_PREFIX;
   }
   
   // --- Constructors ---

   public Audio448367_PlaylistManager() {
      super("Audio448367_PlaylistManager");
   }

   // --- Lifecycle methods ---

   @Override
   public void onCreate() {
      super.onCreate();

      // Created here rather than in the constructor because a Context is needed, so every
      // broadcast helper depends on onCreate having run.
      mBroadcastMgr = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Stops loads and expands still in progress when the service goes away. A loader is left alone
    * while the status is SAVING, so a write that has started is not cut short.
    */
   @Override
   public void onDestroy() {
      // Cancel any active loading or expanding
      if (mStatus != PlaylistStatus.SAVING && mStore != null && (mStore.isLoading() || mStore.isSaving())) {
         mStore.cancelMode = PlaylistLoader.LoadCancelMode.CANCEL;
      }
      
      if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
         mExpander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any check, so isLoading is true even for the
            // empty-filename case until ERROR_LOADING replaces it.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist loaded = null;
            
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               loaded = loadPlaylist(filename, maxAgeMillisecs);

               // Only report the result if loading was not cancelled
               if (!mCancelled && !(mStore != null && mStore.isCancelled()) && !(mExpander != null && mExpander.isCancelled())) {
                  if (loaded != null) {
                     broadcastPlaylist(loaded, filename);
                  } else {
                     // Sent when loadPlaylist returned null without cancellation. The status extra
                     // tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                     Intent loadFailIntent = new Intent();
                     loadFailIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     loadFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadFailIntent.putExtra(STATUS_EXTRA, mStatus.name());
                     loadFailIntent.putExtra(FILENAME, filename);
                     mBroadcastMgr.sendBroadcast(loadFailIntent);
                  }
                  
                  return;
               }

               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist current = getCurrentPlaylist();

            // Expanding starts from the playlist already in mCurrent, so a load or
            // setCurrentPlaylist must come first.
            if (current == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            String playlistId = current.id;
            // Resource ids default to 0 when the extra is missing, and each is passed straight to
            // getStringArray.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // A null filename passes this test. The later savePlaylist call then reports
            // ERROR_SAVING instead of writing.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            // Only expand the playlist if the service has not been cancelled
            if (!mCancelled) {
               if (current != null) {
                  Resources resources = getResources();

                  if (resources != null) {
                     // The expander starts with the current id and name and copies the four shared
                     // maps of the current playlist, so the built playlist keeps them while
                     // gaining the added tracks.
                     mExpander = new PlaylistExpander(current.id, current.name);

                     if (mExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        mExpander.attributes = current.attributes;
                        mExpander.options = current.options;
                        mExpander.metadata = current.metadata;
                        mExpander.properties = current.properties;
                        playlist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
            } else {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            // Checked after building, because mExpander.cancel() from the main thread can land
            // while addTracks runs. A playlist built in that window is discarded.
            if (mExpander != null && mExpander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            
            if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is notified before the broadcast. broadcastExpandedPlaylist then
               // stores the playlist in mCurrent, and only after that is it optionally saved.
               AudioService.onPlaylistExpanded(playlist);
               broadcastExpandedPlaylist(playlist);

               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist current = getCurrentPlaylist();
            String filename = intent.getStringExtra(FILENAME);
            // Saves whatever mCurrent holds; savePlaylist rejects a null playlist or an empty
            // filename with ERROR_SAVING.
            savePlaylist(current, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in #onStartCommand()
         }
      }
   }

   /**
    * IntentService hands intents to onHandleIntent one at a time on a worker thread, so a cancel
    * queued there would only run after the task it should stop. This method runs on the main
    * thread as soon as the intent arrives, so it can flag and cancel the active loader and
    * expander at once. super still queues the intent, where ACTION_CANCEL does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         // Set "cancelled" to true such that running tasks stop as soon as possible
         mCancelled = true;

         if (mStore != null) {
            mStore.cancelMode = PlaylistLoader.LoadCancelMode.CANCEL;
         }
         
         if (mExpander != null) {
            mExpander.cancel();
         }

         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   // --- Internal methods ---

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      // A new loader for each call, kept in mStore so onStartCommand and onDestroy can cancel it
      // while load runs.
      mStore = new PlaylistLoader();

      if (mStore != null) {
         try {
            // Taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();

            // Load the playlist
            mStore.load(this, filename);

            // Bail out if loading was cancelled or failed
            if (mStore.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (mStore.isCancelled()
                  || mStore.hasFailed()) {
               return null;
            }

            // Playlist is too old
            long age = now - mStore.savedAtMillis;
            if (maxAgeMillisecs > 0L) {
               if (age < 0 || age > maxAgeMillisecs) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }

            // Construct the playlist object from the loaded data
            Playlist playlist = mStore.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            
            // Notify the service that a playlist has been loaded
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return null;
   }

   /**
    * Writes a playlist through a loader built from it. On success it sets SAVED and broadcasts the
    * filename; on any failure it sets ERROR_SAVING before broadcasting the error.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         mStore = new PlaylistLoader(playlist);

         if (mStore == null) {
            return;
         }

         try {
            mStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify any receivers that we saved the playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);
            mBroadcastMgr.sendBroadcast(broadcastIntent);
         } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * commit writes synchronously, so a getStatus call made right after this returns sees the new
    * value. The field is set first because broadcastError reads it.
    */
   private void setStatus(PlaylistStatus status) {
      mStatus = status;
      
      SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   private void broadcastPlaylist(Playlist playlist, String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // Set before sending so receivers that call getCurrentPlaylist get this playlist.
      mCurrent = playlist;

      // The playlist itself is kept in mCurrent, only its id is sent
      broadcastIntent.putExtra(FILENAME, filename);
      broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

      mBroadcastMgr.sendBroadcast(broadcastIntent);
   }

   private void broadcastExpandedPlaylist(Playlist playlist) {
      if (playlist == null){
         return;
      }
      
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
      mCurrent = playlist;

      // The expanded playlist replaces the current one, only its id is sent
      broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

      mBroadcastMgr.sendBroadcast(broadcastIntent);
   }

   /**
    * Callers must call setStatus first, because the status extra is taken from mStatus. FILENAME
    * and PLAYLIST_ID are added only when non-null, so receivers must allow either one to be
    * absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction(ERROR_BROADCAST);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(STATUS_EXTRA, mStatus.name());
      
      if (filename != null) {
         errorIntent.putExtra(FILENAME, filename);
      }
      
      if (playlistId != null) {
         errorIntent.putExtra(PLAYLIST_ID, playlistId);
      }
      
      mBroadcastMgr.sendBroadcast(errorIntent);
   }
}
