package com.mivorio.dev633959.app874269;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through View.OnClickListener, and row taps and row
 * context menus through the two PlaylistAdapter callbacks. All three routes end in the same
 * playTrack, setShuffleMode, setRepeatMode and onContextItemSelected paths.
 */
public class Audio448371
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio448371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /**
     * A background pass over the playlist that makes each registered cache record agree with the
     * files on disk and with what the player is doing. It returns a Boolean that is true when any
     * record was changed, and onPostExecute redraws the list only in that case. It reads the
     * activity's playlist and both services directly from the worker thread.
     */
    final static class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground dereferences it with no null check.
         */
        Audio448371 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set whenever a flag or state is written, so an unchanged pass causes no redraw.
            boolean changed = false;

            // Both the playlist and the cache service are needed. Without either one the pass
            // touches nothing and returns false.
            if ( (activity.playlist != null) && (activity.audioCacheService != null) )
            {
                // Read once per pass, so every row is judged by the same availability and download
                // policy, even if it changes during the loop.
                boolean cacheAvailable = CachePolicy.isCacheAvailable();
                boolean downloadAllowed = CachePolicy.isAutoDownloadAllowed();

                // With a bound player, the pass also writes PLAYING, STREAMING, PAUSED and STOPPED
                // marks. The else branch at 198 only reconciles files.
                if (activity.audioService != null)
                {
                    // When the player is on another playlist, currentTrack is AudioItem.empty(). No
                    // row then counts as the current track, and every PLAYING or STREAMING mark
                    // below is turned into STOPPED.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is captured once, and each row is fetched by index up to it.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        // Checked for every row, so cancel(true) from onStop ends the pass early
                        // and leaves the remaining rows unchanged.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            // Uris with no cache record skip the file and download checks. They
                            // can still receive the player-state marks at 172.
                            if (activity.audioCacheService.isRegistered(uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached)
                                {
                                    // A record flagged cached keeps the flag only while the cache
                                    // folder is available and its file still exists. For example,
                                    // with no cache folder or the file deleted, the flag is
                                    // cleared.
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(item.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A finished download not yet flagged is promoted to cached
                                    // when the cache folder and the file exist. Otherwise its state
                                    // goes back to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheAvailable && activity.isCachedFileAvailable(item.fileName))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are started only while downloading is allowed,
                                // and never for live streams or tracks that are not downloadable.
                                // With downloading not allowed, a QUEUED state drops to the else
                                // branch, matches neither PLAYING nor STREAMING, and stays QUEUED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // a queued download is started now, if downloading is allowed for the track
                                    if ( (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()) )
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    // Example: a row marked PLAYING while the service plays
                                    // another row of this list gives isCurrentTrack false, so the
                                    // row becomes STOPPED. If the service is on a different
                                    // playlist, every PLAYING or STREAMING row becomes STOPPED.
                                    if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                            && ((!playingThisPlaylist) || (!isCurrentTrack)))
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Only the service's current row of this playlist is marked. A playing
                            // player gives STREAMING or PLAYING depending on isStreaming, and a
                            // paused one gives PAUSED. A stopped player writes nothing here, so
                            // the mark left by the earlier branch stands.
                            if (playingThisPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isRegistered(uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached)
                                {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(item.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheAvailable && activity.isCachedFileAvailable(item.fileName))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes its result as an Object, and onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground. It redraws every row only when the pass
         * was not cancelled and changed something. A missing RecyclerView or adapter skips the
         * redraw.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances of this screen. isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most handlers check it for null, because
     * the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected. serviceBinding is true between bindService and the
     * connection. onStart binds only when both are false, which stops a second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * When the player connects, this syncs the screen with it. If the service has no playlist, it
     * adopts this one without playing. If it already holds this same playlist, the screen adopts
     * the service's instance. Any auto-play request from the launching intent then runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's serviceRef. The later null checks on
            // audioService cover a get() that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and title reflect the service
            // before the playlist is synced.
            updateSeekBar();

            // A paused player on this playlist starts the time blinking again, because a fresh
            // bind does not carry the blinking state.
            if ( (audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) )
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist, or an empty one, in the service, this screen's list is handed
                // over with resume position 0 and auto-play off, so nothing starts by itself.
                if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) )
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // For the same playlist, the service's instance replaces the screen's, so both
                    // share one object and the adapter shows the service's current track. A
                    // different, non-empty service playlist is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared so the request runs once. Example: AutoPlayTrack 3 gives playTrack(3),
                // then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else
                {
                    if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The indicators are redrawn from the stored modes, since onCreate's theming can leave
            // them in the tint color.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheTask cacheTask;

    /**
     * When the cache service connects, it is told its current file and then asked to load this
     * screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio448371_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cache task is dropped with the connection, so no later code reaches it through a
            // dead service.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * The list the screen shows. It is null until resources are built or a load or expand
     * broadcast arrives, and it may be replaced by the service's instance of the same playlist.
     */
    protected Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The next visibility the blink timer applies. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current time and then flips blinkVisible, so the time blinks.
     * stopBlinking stops it and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread, so the runnables posted from task callbacks
     * run there.
     */
    private final Handler handler = new Handler();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean actionStartPending;
    /**
     * Keeps the refresh menu item. It is true for expandable playlists, and it is saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Asks for track 0 to be played once the service is available. onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * The track index from the launching intent that should play once, or -1 for none.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string to decide whether a real title is shown.
     */
    private String statusText;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the track arrays need expanding through the playlist manager. When false, the list
     * is built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * True between a configuration-change retain and the next onPause.
     */
    private boolean configChanging;
    /**
     * The display rotation read in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The string resource of the app's label; -1 until onCreate reads it.
     */
    int appNameResId = -1;
    /**
     * The light toolbar swatch color applied to the music controls background.
     */
    private int toolbarSwatchColor;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries. They also gate
     * the matching actions in onContextItemSelected.
     */
    private boolean contextMenuRingtone = true;
    private boolean contextMenuNotification = true;
    private boolean contextMenuAlarm = true;
    private boolean contextMenuShare = true;

    /**
     * The texts shown by the track info dialog. showTrackInfo fills them, they are saved in the
     * bundle, and onPrepareDialog hides any that are empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel clear it, and a
     * fresh load in onCreate is skipped while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The scroll offset of the info dialog. It is saved on rotation and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. A non-null value in the saved bundle marks a fetch
     * that was in progress before recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for onSaveInstanceState and onCreate. A renamed key means the value is not read
     * back from a bundle saved under the old name.
     */
    private final static String STATUS_TEXT_KEY = "StatusText";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_GETTING_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";

    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String PROGRESS_STARTED_KEY = "StartProgressWhenActionReady";
    private final static String REFRESH_NEEDED_KEY = "NeedRefreshAction";

    /**
     * The last stream url whose page fetch failed. The fetch callback writes it, and isNewHtml
     * compares against it so that url is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * A shared-preferences file name, unlike getPreferences, which is per activity. The shuffle
     * and repeat modes are stored there as enum names.
     */
    final static String PREFS_NAME = "com.mivorio.dev633959.app874269.AudioActivity";
    final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Initial icon and tint colors, used until applyToolbarTheme replaces them.
     */
    private int iconColor = -536870913;
    private int iconTintColor = -536870913;

    /**
     * The request code for the write-settings screen result. It differs from the 1 to 3 used for
     * storage permission requests.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The action (1 ringtone, 2 notification, 3 alarm) and the row waiting on a permission. Both
     * are -1 when nothing is pending, and every flow resets them to -1 when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Does nothing when currentTimeView has not yet been looked up. Stopping the timer and making
     * the view visible both depend on that view.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then scrolls to the row saved by savePreferences. A pending auto-play starts only if it will
     * not interrupt the player.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448371));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is the first fully visible row that savePreferences stored. It defaults to
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ( (playlist != null) && (audioService != null) )
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(servicePlaylist);
                // Plays only when the service is stopped, or paused on another playlist. Example:
                // the service is paused on this same list, so nothing plays, but autoPlayTrack is
                // still reset to -1.
                if ( (audioService.isStopped()) || ( (audioService.isPaused() && (! same))) )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (! autoPlayFirst)
                {
                    // With no auto-play request, the method returns here and leaves autoPlayFirst
                    // unchanged.
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(servicePlaylist);
                if ( (audioService.isStopped()) || ( (audioService.isPaused() && (! same))) )
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns the named preferences file that holds both playback modes.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, with OFF as the default. Enum.valueOf throws on a name that
     * matches no constant instead of returning null. The playlist, then service, then OFF fallback
     * applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            String pref = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(pref);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            String pref = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(pref);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Checks the submenu entry matching the stored modes each time the menu is shown. Shuffle
     * checks off for SEQUENTIAL and on otherwise. Repeat checks off for any mode other than
     * ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(selectedItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * one row taller than the list, and that is stored as 0. Nothing is saved without a layout
     * manager. commit writes synchronously.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions. Neither branch acts
     * on the broadcast.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    Audio448371.SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Compares playlist identity through isSamePlaylist, not playback. It is also true while the
     * service is paused or stopped on this list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ( (audioService != null) &&
                (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
        );

    }

    /**
     * False for a null or empty name, or without a cache service. Otherwise it checks the file at
     * the path the cache service builds.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // takes over the current track and player state of the service's playlist when both lists are the same
    private void copyPlaylistState(Playlist copyTo)
    {
        // With no service or target list, nothing happens. Otherwise the service always ends up
        // holding copyTo, except when the lists are different playlists.
        if ( (audioService != null) && (copyTo != null) )
        {
            Playlist copyFrom = audioService.getPlaylist();
            if (copyFrom != null)
            {
                // Must be called before isEqualTo. The comparison relies on this preparation step.
                Playlist.prepareComparison();
                // The test is against the field playlist, which every caller also passes as
                // copyTo. Equal lists keep their index, and only the player state is copied at
                // 780.
                if (! copyFrom.isEqualTo(playlist))
                {
                    if (! copyFrom.isSamePlaylist(copyTo))
                    {
                        // Different playlists: neither the service nor copyTo is changed.
                        return;
                    }
                    int currentTrack = copyFrom.getCurrentIndex();
                    // The service playlist's own index is trusted only if copyTo's item there is
                    // the one the service is actually playing. Otherwise the playing item is looked up
                    // in copyTo, first by item and then by uri. With no playing item the index
                    // becomes -1.
                    if ( (currentTrack == -1) || (!AudioItem.areSameTrack(copyTo.getItem(currentTrack), audioService.getCurrentItem())) )
                    {
                        AudioItem currentTrackFrom = audioService.getCurrentItem();
                        if (currentTrackFrom != null)
                        {
                            currentTrack = copyTo.indexOf(currentTrackFrom);
                            if (currentTrack == -1)
                            {
                                currentTrack = copyTo.indexOfUri(currentTrackFrom.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) leaves copyTo's current index as it was.
                    if (copyTo.isValidIndex(currentTrack))
                    {
                        copyTo.setCurrentIndex(currentTrack);
                    }
                }
                copyTo.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so copyTo becomes the service's list
            // without any state copied.
            audioService.setPlaylist(copyTo);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts. A loaded or expanded
     * list replaces the field playlist and is synced with the service.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced. It is true when the service holds no
                // playlist or holds this same one. Example: the service is playing another
                // screen's list, so it is not handed the loaded list.
                boolean syncService = true;
                if ( (audioService == null) ||
                        ( (audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSamePlaylist(playlist)) ) )
                {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list statically. Its modes are overwritten with the
                // stored preferences, so the user's choice wins over the file.
                Playlist loadedPlaylist = Audio448371_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // State is copied before the adapter refresh, so the list shows the service's
                    // current track. The save then writes the list with the stored modes.
                    copyPlaylistState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // Restores blinking for a paused service on this list, as onServiceConnected
                    // does.
                    if ( (audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) )
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the resource arrays. That expansion
                // reports back with PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as PLAYLIST_LOADED, but nothing is saved here, since expandPlaylist asks
                // the manager to save after expanding. The spinner stops even when no list came
                // back.
                boolean syncService = true;
                if ( (audioService == null) ||
                        ( (audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSamePlaylist(playlist)) ) )
                {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio448371_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    copyPlaylistState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                }

                stopRefreshAnimation();
            }

            else if ("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra must name a PlaylistStatus constant, because valueOf throws otherwise.
                // Only ERROR_EXPANDING stops the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list travels through the manager's static current playlist, set before the SAVE intent
     * is sent. The intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.SAVE", null, this, Audio448371_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448371_playlist.json");
        Audio448371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable in the full icon color. SEQUENTIAL and any other value
     * reset the drawable and use the dimmer tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and the service's list, then redraws, stores the
     * mode and optionally shows a toast. A null or empty toast shows nothing, which is what the
     * menu path uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when its order differs from the screen's
                // list. Example: after onServiceConnected both fields hold the same object, so
                // hasSameOrder holds and the list is not shuffled twice.
                if ( (playlist == null) || (! servicePlaylist.hasSameOrder(playlist)) )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);
        // recyclerView is set in onCreate and used here with no null check.
        if (recyclerView.getAdapter() != null)
        {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        if ( (toast != null) && (toast.length() > 0) )
        {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS the plain repeat drawable. Both are
     * drawn in the icon color, while OFF and unknown values use the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            switch (repeat)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the playlist, the indicator and the stored preference, then shows the
     * toast when one is given. The menu passes null, and the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ( (toast != null) && (toast.length() > 0) )
        {
            showToast(toast);
        }

    }

    /**
     * Empty or null text is ignored. The single Toast is created on first use and then reused.
     */
    private void showToast(String toastText)
    {
        if ( (toastText != null) && (toastText.length() > 0) )
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Handles player broadcasts. Every action is ignored unless the bound service holds this
     * playlist, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws on an unknown
                // name and on null.
                AudioService.PlaybackState runState = AudioService.PlaybackState.valueOf(stateString);
                switch (runState)
                {
                    // A stop resets the seek bar and time, shows play and stops blinking. The
                    // title is cleared unless it already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( (statusText != null) && (!statusText.equals(Audio448371.this.getString(R.string.no_track))) )
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button early and resets the position to 0:00 while
                    // the title is taken from the service.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio448371.this.setCurrentTime("0:00");
                        break;

                    }

                    case Playing:
                    {
                        Audio448371.this.updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and makes the current time blink until the next state
                    // change.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws all rows, so the row marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position is in the same units as the seek bar's max, which
                // updateSeekBar sets from getDuration.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev633959.app874269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio448371.this.setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and a real title is already shown, which keeps the display agreeing with
                // the Stopped handling.
                if ( (text == null) || (text.length() == 0) )
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ( (audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ( (statusText != null) && (! statusText.equals(Audio448371.this.getString(R.string.no_track))) ) )
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev633959.app874269.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title and are also kept in statusText.
                String message = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Audio448371.this.setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A toolbarColor of -1 means "take the text color of the toolbar theme". If that theme is
     * missing, iconColor keeps its previous value. The tint is the theme's secondary color derived
     * from iconColor, or iconColor itself without a theme. Buttons and time texts get the icon
     * color, and the shuffle and repeat indicators get the tint.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            this.iconColor = toolbarColor;
        }

        this.iconTintColor = this.iconColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            this.iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.iconColor);
        }

        ImageView image;
        image = findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(this.iconColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(this.iconColor);
        }

        image = findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(this.iconColor);
        }
    }

    /**
     * -1 means no swatch was found, so the controls keep their background, but the text color is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int lightToolbarColor, int toolbarTextColor)
    {
        if (lightToolbarColor != -1)
        {
            this.toolbarSwatchColor = lightToolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE gives false. It
     * hides the ringtone menu entry and refuses ringtones.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * The view is looked up once and then reused. Any later lookup that fails leaves the text
     * unset.
     */
    private void setCurrentTime(String newTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(String newTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Without the refresh menu item the request stays pending in actionStartPending, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        actionStartPending = true;
        if (refreshMenuItem != null)
        {
            actionStartPending = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Always clears the pending flag, so a spinner request does not survive onStop.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        actionStartPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448371_activity_title);

        // The stub is replaced by the controls layout. NO_ID lets the inflated layout keep its own
        // id, and a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Every later use of recyclerView assumes this lookup succeeded.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoPending;
        // Restores the info dialog state and flags. A saved trackInfoItem means a fetch was
        // running, which counts as pending even if the dialog was not showing.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_GETTING_KEY);
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            actionStartPending = savedInstanceState.getBoolean(PROGRESS_STARTED_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a row to play once the service connects, with -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // list is built at once from the resource arrays. When the manager is busy, the result
        // arrives through broadcasts.
        if (! Audio448371_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448371_track_types, R.array.Audio448371_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // a fresh load may use a cached playlist up to one day old
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same name and id that expandPlaylist gives, so both builds describe one
                // playlist.
                builder.name = "Audio448371/playlist_" + 874269 + "_" + 633959 + "_" + 448371;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio448371_track_files,
                        R.array.Audio448371_track_titles,
                        R.array.Audio448371_track_descriptions,
                        R.array.Audio448371_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A fresh start recomputes the refresh flags. After recreation, the restored values
            // stay.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio448371_track_types, R.array.Audio448371_track_files);
            }
            // An expansion still running from before recreation brings its spinner back.
            if (Audio448371_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 requests the theme's text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable lists, the manager's status is read back. EXPANDED expands again and SAVED
     * reloads a file up to one day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio448371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load the saved list if it is no older than maxAgeMilliSeconds. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.LOAD", null, this, Audio448371_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448371_playlist.json");
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Binds the player once, registers each receiver only when it is not already held, and
     * refreshes the seek bar. onStop undoes each step, so the pair must stay balanced.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( (! serviceBound) && (! serviceBinding) )
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev633959.app874269.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed. playerConnection is then told when it
            // is ready.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio448371.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * sync pass, unbinds, and unregisters the receivers. Cached views are cleared so the next
     * lookups find the current views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( (playlistExpandable) && ( ! Audio448371_PlaylistManager.isSavingOrExpanding(this)) )
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset when bound or still binding, so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the info dialog state, the refresh flags and the title text. onCreate reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the item whose track info is being fetched
        if (this.trackInfoItem != null)
        {
            outState.putParcelable(TRACK_INFO_GETTING_KEY, this.trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, this.lastBadHtml);

        outState.putBoolean(TRACK_INFO_SHOWING_KEY, this.showingTrackInfo);

        // keep the scroll position of the track info dialog
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        outState.putBoolean(PROGRESS_STARTED_KEY, actionStartPending);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);

        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks a configuration change before the superclass retains its instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Looks up the seek bar again and enables it only while the service holds this playlist. When
     * the service is prepared, the max is the duration and -1 times show 0:00. The per-second
     * updates start only while playing. Otherwise everything is reset to the no_track state.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ( (audioService != null) && (isPlayingThisPlaylist()) )
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no real title is shown yet, so an
                    // error message already displayed is not overwritten.
                    if ( (trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    position = audioService.getDuration();
                    String totalTime;
                    if (position != -1)
                    {
                        totalTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when this playlist is the service's. The
                        // time label follows the drag in either case.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                Audio448371.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                // Passes through updatePlayPauseButtons, which requires this playlist, so another
                // list's playback still shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once a second. It reposts itself only while the service is
     * playing, and it stops once seekBar is cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    String currentTimeString;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Moves share to the action bar when enabled. The refresh item is kept only for expandable
     * lists, and a spinner waiting in actionStartPending is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (actionStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices leave processed false, so the superclass also receives them. Repeat choices
     * are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            // Saves the scroll position, then starts a fresh expansion. Its spinner runs until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            case R.id.refresh:
            {
                savePreferences();
                expandPlaylist();
                processed = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Uses the service's now-playing text, plus the uri for remote tracks, when the
            // service is prepared. Otherwise it labels the playlist's current item. With neither,
            // it falls back to the app name.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null) && (nowPlaying.length() > 0) && (! nowPlaying.equals(Audio448371.this.getString(R.string.no_track))) )
                    {
                        shareText = Audio448371.this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ( (trackItem != null) && (trackItem.isRemote()) )
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                processed = true;
                break;
            }

            // Stopping goes through a service intent, not a direct call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
        }

        if (!processed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then appends a shareable uri.
     * For example, title "Song", artist "A", album "B" give "Song (A, B)". Without a title only
     * the uri is used.
     */
    private String buildTrackLabel(AudioItem trackItem)
    {
        // Example: title "Song" with only year "2001" gives "Song (2001)". A remote track then
        // gets " " and its uri appended. The result is always wrapped in the listening_to string,
        // even when empty.
        String label = "";
        if (trackItem != null)
        {
            String title = trackItem.title;
            if ( (title == null) || (title.length() == 0) )
            {
                if ( (trackItem.uri != null) && (trackItem.uri.length() > 0) )
                {
                    label = trackItem.uri;
                }
            }
            else
            {
                boolean hasArtist = (trackItem.artist != null) && (trackItem.artist.length() > 0);
                boolean hasAlbum = (trackItem.album != null) && (trackItem.album.length() > 0);
                boolean hasYear = (trackItem.year != null) && (trackItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += trackItem.artist;
                        if (hasAlbum)
                        {
                            title += ", " + trackItem.album;
                        }
                        if (hasYear)
                        {
                            title += ", " + trackItem.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += trackItem.album;
                        if (hasYear)
                        {
                            title += ", " + trackItem.year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            title += trackItem.year;
                        }
                    }
                    title += ")";
                }

                label = title;
                if (trackItem.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += trackItem.uri;
                }
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Managed dialogs. The progress dialog's cancel stops the running fetch and removes the
     * dialog. The info dialog keeps its view in trackInfoView, where onPrepareDialog and
     * onSaveInstanceState read it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled. After that, trackInfoItem is cleared,
                        // so a restart does not resume the fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio448371.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio448371.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
        }

        if (dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog on each show. Each section's heading, line and text are visible only
     * when the value is non-empty, and the progress dialog starts the fetch that fits the track
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (this.showingTrackInfo)
                {
                    if (this.trackInfoView != null)
                    {
                        TextView text;
                        text = this.trackInfoView.findViewById(R.id.title_text);
                        if (text != null)
                        {
                            String title = this.trackInfoTitle;
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            if ( (title == null) || (title.length() == 0) )
                            {
                                title = getString(R.string.track_has_no_title);
                            }
                            text.setText(title);
                        }

                        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View artistSeparator = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
                        if ( (this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0) )
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistSeparator != null)
                            {
                                artistSeparator.setVisibility(View.VISIBLE);
                            }
                            if (artist != null)
                            {
                                artist.setText(this.trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistSeparator != null)
                            {
                                artistSeparator.setVisibility(View.GONE);
                            }
                            if (artist != null)
                            {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        View albumSeparator = this.trackInfoView.findViewById(R.id.album_line);
                        TextView album = this.trackInfoView.findViewById(R.id.album_text);
                        if ( (this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0) )
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumSeparator != null)
                            {
                                albumSeparator.setVisibility(View.VISIBLE);
                            }
                            if (album != null)
                            {
                                album.setText(this.trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumSeparator != null)
                            {
                                albumSeparator.setVisibility(View.GONE);
                            }
                            if (album != null)
                            {
                                album.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        View yearSeparator = this.trackInfoView.findViewById(R.id.year_line);
                        TextView year = this.trackInfoView.findViewById(R.id.year_text);
                        if ( (this.trackInfoYear != null) && (this.trackInfoYear.length() > 0) )
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearSeparator != null)
                            {
                                yearSeparator.setVisibility(View.VISIBLE);
                            }
                            if (year != null)
                            {
                                year.setText(this.trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearSeparator != null)
                            {
                                yearSeparator.setVisibility(View.GONE);
                            }
                            if (year != null)
                            {
                                year.setVisibility(View.GONE);
                            }
                        }

                        View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if ( (this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0) )
                        {
                            if (scHeading != null)
                            {
                                scHeading.setVisibility(View.VISIBLE);
                            }
                            if (scSeparator != null)
                            {
                                scSeparator.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null)
                            {
                                shoutcast.setText(this.trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (scHeading != null)
                            {
                                scHeading.setVisibility(View.GONE);
                            }
                            if (scSeparator != null)
                            {
                                scSeparator.setVisibility(View.GONE);
                            }
                            if (shoutcast != null)
                            {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        View descSeparator = this.trackInfoView.findViewById(R.id.description_line);
                        TextView description = this.trackInfoView.findViewById(R.id.description_text);
                        if ( (this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0) )
                        {
                            if (descHeading != null)
                            {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descSeparator != null)
                            {
                                descSeparator.setVisibility(View.VISIBLE);
                            }
                            if (description != null)
                            {
                                description.setText(this.trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout. Before layout,
                                // scrollTo would be limited by a height of zero, so the restored
                                // trackInfoScrollY would be lost.
                                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descHeading != null)
                            {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descSeparator != null)
                            {
                                descSeparator.setVisibility(View.GONE);
                            }
                            if (description != null)
                            {
                                description.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;
            }

            // Live streams fetch their page unless that url last failed, in which case empty
            // metadata is shown at once. Assets are read through a file descriptor and remote
            // files through RemoteInfoLoader. Every path ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem trackItem = this.trackInfoItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        if (isNewHtml(trackItem.uri))
                        {
                            HtmlFetchTask.ResultListener resultListener = new HtmlFetchTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamMetadata metadata)
                                {
                                    showTrackInfo(trackItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    lastBadHtml = url;
                                }
                            };

                            this.trackInfoItem = trackItem;
                            HtmlFetchTask fetcher = new HtmlFetchTask(resultListener);
                            this.trackInfoTask = fetcher;
                            fetcher.execute(new String[]{trackItem.uri});
                        }

                        else
                        {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        TrackInfoListener resultListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        };

                        this.trackInfoItem = trackItem;
                        if (trackItem.isAsset())
                        {
                            // assets are read through a file descriptor so that their tags can be extracted
                            AssetInfoTask fetcher = new AssetInfoTask(resultListener);
                            this.trackInfoTask = fetcher;
                            try
                            {
                                // the asset folder has to be added to the path
                                String filePath = trackItem.uri;
                                // A list loaded again after a rotation may not have arrived
                                // yet; the manager's list has the same folder.
                                Playlist owner = playlist != null ? playlist : Audio448371_PlaylistManager.getCurrentPlaylist();
                                String assetFolder = owner != null ? owner.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                                // null or empty folder opens the uri as it is.
                                if ( (assetFolder != null) && (! "".equals(assetFolder)) )
                                {
                                    filePath = assetFolder + "/" + filePath;
                                }

                                AssetFileDescriptor descriptor = Audio448371.this.getAssets().openFd(filePath);
                                fetcher.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoLoader fetcher = new RemoteInfoLoader(resultListener);
                            this.trackInfoTask = fetcher;
                            fetcher.execute(new String[]{trackItem.uri});
                        }
                    }

                }
                else
                {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after this preparation returns.
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state on every pause and ends the configuration-change
     * window.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * After the system write-settings screen, granted access resumes the storage step with the
     * remembered action and row. Refused access clears both. processed is never set, so the
     * superclass always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean processed = false;
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) )
                    {
                        requestWritePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        if (! processed)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request codes 1, 2 and 3 apply the ringtone, notification or alarm sound to the remembered
     * row when granted. The pending values are cleared afterwards for every code, after
     * setRingtone has used them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the check is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the action and row, then asks the user before opening the system screen. Declining
     * or cancelling clears them. Accepting leads to onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev633959.app874269"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument.
     * Dismissing the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Requires WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once. If refused earlier, a
     * rationale dialog comes first, and otherwise the system prompt is shown. Both prompts answer
     * in onRequestPermissionsResult with the same code.
     */
    private void requestWritePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            ActivityCompat.requestPermissions(Audio448371.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;
                                        }

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                        {
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                        }
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams and, without a
     * phone, ringtones are refused with a toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // a live stream can't be used as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if ( (! hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // external storage not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends play, pause and stop to the service as intents. Previous and next go to the service
     * only when it holds this list, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        Intent intent;

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            // Play hands this playlist to the service at its current index, or 0 without a list,
            // replacing whatever the service was playing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // With another list playing, previous and next only move this list's current index
                // and redraw. Nothing starts playing.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Selects the row and sends play for it when the adapter returns an item and the service is
     * bound. Without a bind, the same intent is used to bind, and onServiceConnected refreshes the
     * controls. Otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", position);
                startService(audioIntent);
                // The title view is looked up again on the next setTrackTitle.
                trackTitleView = null;
                if (! serviceBound)
                {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Publishes a list carrying only the name, id and modes through the manager, then sends the
     * resource array ids. The manager expands them, saves the result and replies with
     * PLAYLIST_EXPANDED. The spinner starts now.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448371_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio448371/playlist_" + 874269 + "_" + 633959 + "_" + 448371;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio448371.this.getClass().getName();

        // This local list hides the field. The shown list changes only when the broadcast arrives.
        Playlist playlist = expander.build();
        Audio448371_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448371_track_files);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448371_track_titles);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448371_track_descriptions);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448371_track_types);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448371_playlist.json");
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private Audio448371.CacheSyncTask cacheSyncTask;

    /**
     * Playing counts only for this playlist. Exactly one of the play and pause buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ( (playlist != null) && (playlist.isValidIndex(position)) )
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextMenuRingtone && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextMenuNotification)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextMenuAlarm)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextMenuShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id chooses the action and the item id is the row. An item id of -1 and unknown
     * groups go to the superclass. Groups 1 to 3 check write-settings access first and then
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;

        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (this.contextMenuRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(1, position);
                        }
                        else
                        {
                            requestSettingsPermission(1, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 2:
                {
                    if (this.contextMenuNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(2, position);
                        }
                        else
                        {
                            requestSettingsPermission(2, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 3:
                {
                    if (this.contextMenuAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(3, position);
                        }
                        else
                        {
                            requestSettingsPermission(3, position);
                        }
                    }
                    processed = true;
                    break;
                }

                case 4:
                {
                    if (this.contextMenuShare)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String shareText = buildTrackLabel(selectedItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(Audio448371.this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(Audio448371.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio448371.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    processed = true;
                    break;
                }

                // Sets the item to fetch, then shows the progress dialog. Its onPrepareDialog
                // starts the fetch.
                case 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            this.trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                }

                // Builds a play intent with the row, player type, playlist id, manager prefix,
                // title and a load intent for the list. It is wrapped as a PendingIntent and
                // passed with the download request. Separate request codes keep the two
                // PendingIntents from matching each other, since intents that differ only in
                // extras count as equal.
                case 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if ( (trackItem != null) && (trackItem.isDownloadable()) && (! trackItem.type.isLiveStream()) )
                        {
                            int requestCode = RequestCodes.next();
                            Playlist list = this.playlist;
                            String trackTitle = trackItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
                            if (list != null)
                            {
                                playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio448371_PlaylistManager.getActionPrefix());

                            if ( (trackTitle != null) && (! trackTitle.isEmpty()) )
                            {
                                playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio448371_PlaylistManager.createLoadIntent(this, "Audio448371_playlist.json");
                            playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // Uses the bound cache service directly when available. Otherwise
                                // it starts AudioCacheService with a DOWNLOAD intent that carries
                                // the uri and the auto-play PendingIntent.
                                if (this.audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                // A plain download without auto-play, only for downloadable tracks that are not
                // live streams.
                case 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if ( (trackItem != null) && (trackItem.isDownloadable()) && (! trackItem.type.isLiveStream()) )
                        {
                            if (this.audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                case 13:
                {
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    processed = true;
                    break;
                }

                case 14:
                case 15:
                {
                    playTrack(position);
                    processed = true;
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when this row is the service's current track on this
                // same playlist. Otherwise they are ignored but still reported as handled.
                case 16:
                {
                    if (audioService != null)
                    {
                        if ( (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position)) )
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                }

                case 17:
                {
                    if (audioService != null)
                    {
                        if ( (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position)) )
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                }

                // For the service's current row, this seeks to 0 and clears the stored progress.
                // Any other row only clears its stored progress, and only with a cache service.
                // The list redraws when something was reset.
                case 18:
                {
                    if ( (audioService != null) && (playlist != null) )
                    {
                        boolean reset = false;
                        if ( (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position)) )
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                reset = true;
                            }
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                {
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                audioCacheService.deleteCache(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }

            }
        }
        if (!processed)
        {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * May be called from a task callback. The fetch state is cleared at once, and the dialog work
     * is posted to the main-thread handler. Empty metadata is recognised by reference to
     * StreamMetadata.empty().
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        Audio448371.this.trackInfoTitle = trackItem.title;
                        Audio448371.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");

                        Audio448371.this.trackInfoTitle = trackItem.title;
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // Example: title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune". An empty song title leaves only the item
                            // title.
                            Audio448371.this.trackInfoTitle += separator + separator + metadata.getSongTitle();
                        }
                        // A status of 0 shows the offline text and any other value shows online,
                        // followed by the listener counts and bitrate, one per line.
                        Audio448371.this.trackInfoShoutcast = Audio448371.this.getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + separator;
                        Audio448371.this.trackInfoShoutcast += Audio448371.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
                        Audio448371.this.trackInfoShoutcast += Audio448371.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
                        Audio448371.this.trackInfoShoutcast += Audio448371.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
                        Audio448371.this.trackInfoShoutcast += Audio448371.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Audio448371.this.trackInfoArtist = "";
                    Audio448371.this.trackInfoAlbum = "";
                    Audio448371.this.trackInfoYear = "";
                    Audio448371.this.trackInfoDescription = trackItem.description;
                    Audio448371.this.trackInfoScrollY = 0;
                    Audio448371.this.showingTrackInfo = true;
                    Audio448371.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }


    /**
     * True for a non-null url that differs from the last failing one. Example: a failed fetch of X
     * sets lastBadHtml to X, so the next request for X shows empty metadata without fetching.
     */
    private boolean isNewHtml(String html)
    {
        return ( ( (html != null) && (! html.equals(this.lastBadHtml)) ) );
    }

}
