/*
 * Shows one screen's playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar, and drives a bound AudioService mostly by sending it action intents.
 * The playlist is either built straight from resource arrays or, when those call for it, loaded
 * and expanded by a separate playlist manager service. That service passes the list through a
 * static slot and announces results by local broadcast, and the receiver then adopts the list,
 * reconciles it with the service's playlist and redraws the rows. Playback state comes back
 * through AudioServiceReceiver, which updates the title, times, buttons and a time display that
 * blinks while paused, but only while the service plays this same playlist. Row context menus
 * fetch track info into managed dialogs, set sounds after write-settings and storage permission
 * steps, share items and manage cached downloads, while onStart binds and registers the receivers
 * and onStop undoes both.
 */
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Receives clicks from the control buttons through onClick, and row clicks and row context menus
 * from PlaylistAdapter, since refreshPlaylistView passes this activity to the adapter as both
 * listeners.
 */
public class Audio448353 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu entries use these values as their group id and the row index as their item id,
     * so onContextItemSelected switches on the group to pick the action and reads the row back
     * from getItemId.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_ADD_TO_QUEUE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_NEXT = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Request code 50 comes back through onActivityResult from the system write-settings screen,
     * kept apart from the runtime permission codes 1 to 3 below.
     */
    private static final int REQUEST_CODE_FILE_PERMISSION = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The three sound types share one code space: ringtone 1, notification 2, alarm 3. The same
     * number is sent to requestPermissions and stored in pendingWriteRequest, so
     * onRequestPermissionsResult can tell from the code alone which sound type to set.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = REQUEST_CODE_FILE_PERMISSION;
    private static final int NOTIFICATION_PERMISSION_REQUEST = REQUEST_CODE_FILE_PERMISSION + 1;
    private static final int ALARM_PERMISSION_REQUEST = REQUEST_CODE_FILE_PERMISSION + 2;

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; a key changed
     * in one place and not the other silently restores a default value.
     */
    private static final String KEY_SHOWING_TRACK_INFO  = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML       = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO  = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE    = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST   = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM    = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR     = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y     = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_PENDING        = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED          = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE     = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT             = "StatusText";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the loading dialog
     * starts the info fetch and the track info dialog shows its result.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_LOADING_DIALOG = 3;

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it once, and the share fallbacks use it to get the
     * app name.
     */
    int appNameResId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Sound type request code and playlist row of a ringtone-style request that is waiting on a
     * dialog, the settings screen or a permission prompt; -1 in either means none. Every ending of
     * the flow, granted or refused, resets both.
     */
    private int pendingWriteRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints applied to the control icons and texts; updateControlTints replaces both, deriving
     * secondaryTint from primaryTint, and the shuffle and repeat indicators use secondaryTint for
     * their off state.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound follows the connection callbacks and bindPending marks a bindService call
     * already made; onStart and playTrackAt check them to avoid a second bind, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the row context menu entries and the toolbar share action; each entry is added
     * and acted on only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    //-------- playlist support
    private static final String SCREEN_NAME = "Audio448353";
    /**
     * File name the playlist manager uses for this screen's load, save and expand requests.
     */
    private static final String PLAYLIST_DATA = "Audio448353_playlist.json";
    private static final String CACHE_DB = "audio_cache.dat";
    private Playlist playlist;
    /**
     * True when the track resources call for the playlist manager; the list then arrives
     * asynchronously by broadcast, is saved in onStop, is reloaded in onRestart, and the refresh
     * action is offered.
     */
    private boolean playlistExpandable;

    //-------- track info support
    AudioItem pendingItem;

    /**
     * Running track info fetch, if any; showTrackInfo clears it when a result arrives, and it is
     * cancelled when the loading dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * The live-stream fetch's error callback sets it to the failing URL; isNewUrl compares against
     * it so the same stream is not fetched again, and its info dialog opens with empty metadata
     * instead. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;    // last HTML with no metadata
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
     * dialog only while it is set, and onCreate uses it to pick a zero max age when reloading the
     * playlist.
     */
    boolean showingTrackInfo;
    private static boolean logEnabled = true;
    /**
     * Shared by every instance, as it is static; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Content of the track info dialog: showTrackInfo writes these fields, onPrepareDialog reads
     * them, and they travel through the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState reads it from the
     * dialog's scroll view, a posted scrollTo in onPrepareDialog applies it again, and
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    // Track info dialog
    private View trackInfoView;

    //-------- music controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    /**
     * Set in onCreate from the layout and then dereferenced without null checks in most methods,
     * so audio_main must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //-------- refresh action
    private boolean refreshNeeded;
    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item, and it is true
     * only for an expandable playlist; the kept item is stored here so the spinner can be attached
     * to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed or before a recreation;
     * onCreateOptionsMenu applies it once refreshMenuItem is known.
     */
    private boolean progressPending;

    //-------- internal handling
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start automatically: autoPlayTrack comes from the AutoPlayTrack extra, with -1 for
     * none, and autoPlayFirst asks for index 0. Whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and the service consumes and resets them, so
     * each request starts a track at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    //-------- audio service connection
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Binding callbacks for AudioService: the connection hands over the service, reconciles
        // its playlist with the one on screen and performs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that can come back null, which is why
            // every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When binding finds this playlist already paused, the time display starts blinking
            // here, as it would after a Paused state broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A non-empty service playlist recognised as the same list replaces the activity's
            // copy and the adapter's data, so the screen follows the service's current index and
            // state. A service with no playlist or an empty one is given this one instead, and a
            // service playing some other playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing resumePosition and turning auto-play off keep the service from
                        // starting or resuming on its own just because a playlist changed hands.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes precedence over autoPlayFirst;
                // both are reset so that a later reconnect does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators read the modes from preferences, so they are correct even when no
            // playlist was adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Until this runs audioCacheService is null, and the context menu actions fall back to
            // starting AudioCacheService with intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service tracks CACHE_DB as its current file, then loads SCREEN_NAME +
            // "_cache.dat", which here is "Audio448353_cache.dat".
            audioCacheService.setCurrentFile(CACHE_DB);
            audioCacheService.requestLoad(SCREEN_NAME + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    private AudioCacheManager serviceTask;

    // Blinks the current time while playback is paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible. stopBlinking stops it and
     * leaves the text visible, so every path out of the paused state needs to call it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // Each tick applies the current phase and then flips it, so starting from false
                // the first tick hides the time and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update the progress bar while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when no position is known; the time text then
                    // shows 0:00 and the bar receives the value as given.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every 1000 ms only while the service is playing; once
                    // playback pauses or stops the chain ends, and refreshPlaybackUi posts it
                    // again when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio448353.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", followed by a space and the URL when the item is remote.
     * Without a title only the URL is used, and the result always goes through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                playingText = name;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Worked example: with no artist, album "B" and year "2001" the artist branch is
                // skipped and the result is "Song (B, 2001)"; with only a year it is "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    playingText += " (";
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum) {
                            playingText += ", " + album;
                        }
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        playingText += album;
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasYear) {
                        playingText += year;
                    }
                    playingText += ")";
                }
                // Remote items get their URI appended after a space, so a title "Song" with no
                // details and a remote URI U gives "Song U".
                if (item.isRemote()) {
                    playingText += " " + item.uri;
                }
            } else {
                // With neither a title nor a URI, playingText stays empty and the listening_to
                // format receives an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing while unbound or without a loaded list. Callers assign playlist before
        // calling, so playlist and loadedPlaylist are the same object here and isEqualTo compares
        // the service's list with the freshly loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that differs and is not the same playlist belongs to
                    // something else, so the method returns before handing the loaded list to the
                    // service.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index counts only if the loaded copy holds the item being
                    // played at it. Otherwise the item is looked up in the loaded copy, first as the
                    // same item and then by URL, since a reload can produce new item objects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded copy's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the loaded copy, whether or not the
                // index was adjusted.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or held this one; afterwards the service
            // plays from the loaded object itself, and resumePosition is cleared so that an old
            // offset is not resumed.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    //-------- permissions
    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        // Stored first because the rationale dialog's callback and onRequestPermissionsResult both
        // read the type and row from these fields rather than from arguments.
        pendingWriteRequest = requestCode;
        pendingItemIndex = itemIndex;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, a rationale dialog is shown first when the system says one is
        // due; OK forwards to the system prompt and any other outcome clears the pending request.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio448353.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingWriteRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingWriteRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWriteRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the matching sound type is set at once and the
            // pending fields are cleared. A code outside 1 to 3 sets nothing but is cleared as
            // well.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingWriteRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Called after the system permission prompt. Codes 1 to 3 set the sound for the row kept in
     * pendingItemIndex when the first result is a grant; a refusal only clears the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared for every code, including codes passed on to the base
        // class.
        pendingWriteRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that lets this package
     * modify system settings. The answer comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int itemIndex) {
        pendingWriteRequest = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev633959.app874269"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingWriteRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWriteRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The settings screen gives no useful result code, so canWriteSettings is checked again. With
     * the grant in place, the storage permission step follows using the saved type and row, so
     * setting a sound needs both grants; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingWriteRequest != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingWriteRequest, pendingItemIndex);
                }
            } else {
                pendingWriteRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-------- end permissions

    private void startRingtoneService(int itemIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the row holds an
        // item, the item is not a live stream and, for ringtones, that the device has telephony.
        // Any failed check shows a toast and returns. Otherwise SetRingtoneService starts with the
        // item, the playlist folder and the RingtoneManager type, and reports back with the
        // RINGTONE_SET or ERROR broadcast registered in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds pass this check on devices without a phone;
                    // only the ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Lower-cases a fixed word and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the localized name shown in toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when no view exists yet. The view is looked up lazily because
     * onStop and playTrackAt clear trackTitleText, and a missing view is skipped without error.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use and cached, so later calls reuse the same view.
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void updateControlTints(int color) {
        // A color of -1 means no foreground color was supplied, so the toolbar theme's text color
        // is used; if the theme attribute resolves to nothing, primaryTint keeps its previous
        // value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        // secondaryTint starts as primaryTint and is replaced by the theme's secondary color
        // derived from it whenever the toolbar theme is available.
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryTint);
        }
        // Play, pause, previous, next, the title and both times take primaryTint; the shuffle and
        // repeat indicators take secondaryTint here, and their update methods adjust them per
        // mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryTint);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryTint);
        }
    }

    private void playTrackAt(int index) {
        // The activity's playlist moves to the index even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A track is sent only when the adapter has an item at the index and a service reference
        // exists; the playlist, a cleared resumePosition and disabled auto-play reach the service
        // before the PLAY intent carrying the index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleText = null;
            // If the connection has dropped, the intent is also bound so that onServiceConnected
            // refreshes the controls, and the refresh here is skipped.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void refreshPlaylistView() {
        // Builds the adapter on first use, with this activity as click and context menu listener,
        // or swaps the playlist into the existing one; then it restores the saved scroll row and
        // handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448353));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get back to where we were
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState; the default 0
            // keeps the list at the top.
            int listIndex = prefs.getInt("listIndex", 0); // Default to top
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused on this list is not interrupted.
                // autoPlayTrack is cleared even when no track was started.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play the method returns here and autoPlayFirst is left as
                // it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev633959.app874269.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Writes the first fully visible row, 0 when none is fully visible, plus the player state
        // name and current index; commit writes synchronously, so the values are stored before the
        // call returns.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service exists and isSamePlaylist matches its playlist; it gates
        // previous and next, the pause button, the seek bar and every AudioServiceReceiver
        // broadcast.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The max age tells the manager how old a stored playlist may be. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS), or 0 while track info is showing or being restored.
     */
    private void loadPlaylist(long expiryMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.LOAD", null, this, Audio448353_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliSecs);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // makes the receiver expand the playlist from resources instead.
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.SAVE", null, this, Audio448353_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
        // Only the file name travels in the intent; the playlist object itself is left in the
        // manager's static slot before the service starts.
        Audio448353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //-------- refresh action

    private void updateRefreshAction() {
        // Shows the progress action view on the refresh item; if the menu has not been created
        // yet, progressPending records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAction() {
        // Removes the progress view and clears any pending request, so a later menu creation shows
        // the plain refresh item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448353_PlaylistManager.class);
        // The builder carries the same name and id as the list built directly in onCreate, plus
        // the current shuffle and repeat modes, so the expanded list can be matched as the same
        // playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = SCREEN_NAME + "/playlist_874269_633959_448353";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio448353_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays for files, titles, descriptions and types are passed by id, and
        // with SAVE_AFTER_EXPANDING the manager also saves the result under PLAYLIST_DATA. A
        // PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING stops the spinner started
        // below.
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448353_track_files);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448353_track_titles);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448353_track_descriptions);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448353_track_types);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
        intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then either asks
     * the manager for the playlist or builds it from resources, and finally applies the theme
     * tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448353_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID lets the inflated layout keep its own root id, which onToolbarSwatchReady
            // later looks up as R.id.music_controls; a stub that yields no view is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        // A showing info dialog, or an info fetch that was still running, counts as restoring
        // track info; either makes the playlist reload below with a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status text is written back to the title view right away, before any
            // service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of -1, or none at all, means no track starts by itself.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is still loading or expanding, for example from before a rotation, no new
        // request is made and its broadcast will deliver the list. The flags are recomputed only
        // on a fresh start, since a restored Bundle already carries them, and the spinner is shown
        // again while expanding.
        if (!Audio448353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448353_track_types, R.array.Audio448353_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Expandable lists load from the saved file, accepting a copy up to one day old;
                // while track info is being shown or restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Other lists are built here straight from the four resource arrays with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = SCREEN_NAME + "/playlist_874269_633959_448353";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio448353_track_files,
                        R.array.Audio448353_track_titles, R.array.Audio448353_track_descriptions,
                        R.array.Audio448353_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio448353_track_types, R.array.Audio448353_track_files);
            }
            if (Audio448353_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Initial tints come from the toolbar theme; onToolbarSwatchReady may replace them later.
        updateControlTints(-1);
    }

    /**
     * The info dialog inflates its view once per creation and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo. Cancelling
     * the loading dialog cancels the fetch and removes the dialog, so the next showDialog creates
     * a new one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case ID_LOADING_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(ID_LOADING_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an action with its icon, or removed when disabled. The refresh item stays
     * only while refreshNeeded, and its reference is kept so the spinner can be shown, including
     * one requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean itemHandled = false;
        return super.onCreateOptionsMenu(inflater, menu, itemHandled);
    }

    /**
     * Loads the content ad again into the same container once the base class allows a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entry for the stored modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks the on entry, and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ok marks items handled here. The shuffle entries leave it false, so after changing the
        // mode they also go to the base class, and the repeat entries count as handled only when a
        // playlist exists.
        boolean ok = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            case R.id.share:
                // With a prepared service, its now-playing text is used unless it is empty or the
                // no_track string, and a remote item's URI is appended after a space. Otherwise
                // the playlist's current item is described by buildNowPlayingText, and with
                // nothing at all the app name fills the listening_to format.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                ok = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt from resources, so
                // refreshPlaylistView can scroll back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio448353.this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;

            case R.id.goto_current_track:
                ok = true;
                // This entry is handled by showing a toast only.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if (!ok) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index, or 0 without
     * a playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * only the local index moves and the rows are redrawn, with no playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio448353.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio448353.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio448353.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio448353.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio448353.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast
                // naming the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows with an invalid index get no menu. The info entry appears only when the row has an
        // item, and the ringtone entry also needs telephony, matching the check in
        // startRingtoneService.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Details of track
            menu.add(CONTEXT_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 means the entry did not come from a row menu and goes
        // to the base class. Handled groups return true even when their preconditions fail.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_INFO:
                // Only the pending item is recorded here; showing the loading dialog makes
                // onPrepareDialog start the fetch for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(ID_LOADING_DIALOG);
                    }
                }
                return true;

            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // When system settings can already be written, the storage permission step
                    // follows directly; otherwise the write-settings screen comes first and
                    // onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsThenSet(ALARM_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        String nowPlaying;
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text for a row describes that row's item, not what the
                            // service is playing.
                            nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_GROUP_ADD_TO_QUEUE:
                // Queues a download for a downloadable, non-live item and attaches a PLAY
                // PendingIntent for the row, carrying the playlist id, manager prefix, optional
                // title and a nested PendingIntent that reloads PLAYLIST_DATA. Two fresh request
                // codes from RequestCodes.next keep these PendingIntents from matching earlier
                // ones, since the system ignores extras when matching.
                if (playlist != null) {
                    AudioItem queued = playlist.getItem(position);
                    if (queued != null && queued.isDownloadable() && !queued.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = queued.title;
                        Intent playIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_MANAGER_PREFIX", Audio448353_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio448353_PlaylistManager.createLoadIntent(this, PLAYLIST_DATA);
                        playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is enqueued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(queued.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", queued.uri);
                                intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem download = playlist.getItem(position);
                    if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                        // Downloads without auto-play; a bound cache service is called directly,
                        // otherwise AudioCacheService is started with the URI.
                        if (audioCacheService != null) {
                            audioCacheService.download(download.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", download.uri);
                        intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry is consumed and
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem download = playlist.getItem(position);
                    if (download != null) {
                        audioCacheService.cancelDownload(download.uri);
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_PLAY:
            // Both play entries start the row at once through playTrackAt.
            case CONTEXT_GROUP_PLAY_NEXT:
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is the current track; otherwise the entry is still consumed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio448353.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio448353.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the active playlist, playback seeks to 0 and any
                    // stored progress is reset; for other rows only the stored progress is reset,
                    // which needs the bound cache service. Rows are redrawn only when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Restart the current track from the beginning
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem deleted = playlist.getItem(position);
                    if (deleted != null) {
                        // Removes the cached copy of the item, directly when the cache service is
                        // bound or through a DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(deleted.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", deleted.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached when a feature flag is off or no share intent could be built; the entry is still
        // reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    private void showToast(String toastMessage) {
        // One Toast is reused, so rapid taps replace the shown text instead of queuing new toasts;
        // null or empty text shows nothing.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    //---------- shuffle and repeat

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and dims it with secondaryTint, SHUFFLE keeps the current
        // icon in primaryTint, and any other mode falls back to the dimmed icon.
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int newTint = -1;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newTint = secondaryTint;
                    break;

                case SHUFFLE:
                    newTint = primaryTint;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in secondaryTint; ONE_TRACK switches to the repeat-one
        // icon and ALL_TRACKS to the plain one, both in primaryTint.
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int newTint = -1;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newTint = secondaryTint;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newTint = primaryTint;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    newTint = primaryTint;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored PLAYLIST_MODE preference, SEQUENTIAL by default, decides the mode, and
        // valueOf throws IllegalArgumentException for an unknown stored name. The playlist and
        // service fallbacks apply only when no preferences object is available.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The activity's playlist is reshuffled on every switch to SHUFFLE, including when it is
        // already shuffled; switching back only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist unless it matches the one just shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator, the rows and the stored PLAYLIST_MODE follow the new mode; a null
        // message, as the options menu passes, shows no toast.
        updateShuffleIndicator(mode);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service receives the mode through its setter while the playlist field is set
        // directly; the choice is then shown and stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isVisible) {
        // Exactly one of the two buttons is visible: pause only when asked for and the service
        // plays this playlist, play otherwise.
        isVisible = isVisible && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking() {
        // Needs the time view to exist; it stops the blink and leaves the text visible whatever
        // phase the blink was in.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL never counts as new; any other URL is new unless it equals the last one whose
        // fetch failed.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isCachedFileAvailable(String path) {
        // Resolves the stored file name to a path through the cache service and checks that the
        // file exists on disk; false while the cache service is unbound.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev633959.app874269.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts; every action is ignored while the service
     * plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing and Playing show
                // the pause button and stop the blink, while Stopped and Paused show play, with
                // Paused also starting the blink.
                switch (AudioService.PlaybackState.valueOf(playbackStateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text, so the last track name does not linger.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi also posts the progress updater again, restarting the
                        // once-per-second updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row playback marks follow the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been found by
                // refreshPlaybackUi or a Stopped broadcast.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev633959.app874269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // showing, the new text is replaced by an empty string: statusText "Song" with new
                // text "Song 2" leaves the title blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev633959.app874269.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for this screen, replacing the shown playlist when
     * a load or expansion finishes and driving the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one; it is true also when the service has no playlist yet, and false
                // while unbound.
                boolean playlistMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's static slot rather than the
                // intent, and the stored repeat and shuffle modes are applied to it before it
                // reaches the service.
                Playlist loadedPlaylist = Audio448353_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is saved back to PLAYLIST_DATA after being shown.
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved list, the playlist is rebuilt from
                // resources instead, which also shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as a load but without saving, since the expand request already
                // asked the manager to save; the spinner stops even when no list came back.
                Playlist expanded = Audio448353_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                }
                stopRefreshAction();
            } else if ("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner, while save and load errors change
                // nothing here; valueOf throws for an unknown status name.
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the controls from the service. With no seek bar nothing happens; when the service
     * plays this playlist the bar, times, title and buttons follow it; otherwise everything
     * returns to the idle no_track state and the blink stops.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
        } else if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no view is cached, no text was
                // set or no_track is showing, so an error message or broadcast text stays in
                // place.
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-per-second progress updates only while playing; a paused track
                // shows a fixed position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each refresh. Only drags by the user seek,
            // and only while this playlist is active; the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills every section
     * from the track info fields, and for the loading dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                // When no info is being shown, or the view is gone, the dialog keeps its previous
                // content.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when the value is
                // non-empty and hides all three otherwise; the same pattern repeats for album,
                // year, the listener statistics and the description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descrText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.VISIBLE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if (descrText != null) {
                        descrText.setText(trackInfoDescription);
                        descrText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out; a
                            // scrollTo made before layout is limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.GONE);
                    }
                    if (descrText != null) {
                        descrText.setVisibility(View.GONE);
                    }
                }
                break;

            case ID_LOADING_DIALOG:
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // Live streams are fetched as HTML unless the URL is the one that failed last
                    // time, in which case the info dialog opens at once with empty metadata.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewUrl(infoItem.uri)) {
                            pendingItem = infoItem;
                            HtmlFetchTask.ResultListener liveListener = new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    showTrackInfo(infoItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failed fetch records the URL, so the next request for the
                                    // same stream skips the fetch.
                                    lastBadHtml = url;
                                }
                            };
                            HtmlFetchTask fetchTask = new HtmlFetchTask(liveListener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{infoItem.uri});
                            break;
                        }
                        showTrackInfo(infoItem, StreamMetadata.empty());
                        break;
                    }
                    pendingItem = infoItem;
                    // For other items the callback passes empty metadata, so the dialog shows the
                    // item's own title and description.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    };
                    // Asset items open a file descriptor from the app's assets; other items are
                    // read from their URI by RemoteInfoLoader.
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = infoItem.uri;
                            // A list loaded again after a rotation may not have arrived yet; the
                            // manager's list has the same folder.
                            Playlist owner = playlist != null ? playlist : Audio448353_PlaylistManager.getCurrentPlaylist();
                            String folder = owner != null ? owner.folder : null;
                            // Asset items are found under the playlist's folder when one is set; a
                            // null or empty folder means the URL is the asset path itself.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened; the task
                            // and pending item are then cleared and the loading dialog is removed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // Removal is posted so it happens after onPrepareDialog returns rather
                            // than while the dialog is being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_LOADING_DIALOG);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoLoader loader = new RemoteInfoLoader(listener);
                    metadataTask = loader;
                    loader.execute(new String[]{infoItem.uri});
                    break;
                }
                // With no pending item, for example after the fetch was cancelled, the loading
                // dialog is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_LOADING_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    private boolean hasTelephony() {
        // Telephony is assumed when the TelephonyManager is unavailable; only a phone type of
        // PHONE_TYPE_NONE counts as none.
        boolean enabled = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            enabled = false;
        }
        return enabled;
    }

    private boolean canWriteSettings() {
        // Below API level M, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog work to the main thread, so it
        // runs there whichever thread delivered the result.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_LOADING_DIALOG);

                    String newLine = System.getProperty("line.separator");
                    // Metadata is compared by identity with StreamMetadata.empty(). A real result
                    // puts the song title under the item title after a blank line, so "Radio" and
                    // "Tune" give "Radio", an empty line, then "Tune", and fills the statistics
                    // with online or offline, listeners, peak, maximum and bitrate lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so those sections stay hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the dialog
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Only expandable playlists are refreshed on return. After an expansion the list is expanded
     * again, after a save it is loaded with a one-day max age, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio448353_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only while a fetch is running, so onCreate treats its presence as
     * restoring track info. The scroll offset is read from the live dialog only while it is
     * showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService once per start; bindPending stays true until onStop unbinds, so a
        // playTrackAt before the connection arrives does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev633959.app874269.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. Each is created only while its field is null, and onStop unregisters
        // and nulls them, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev633959.app874269.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev633959.app874269.Audio448353.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The connection callback arrives later, so without a bound service this shows the idle
        // state until onServiceConnected refreshes the controls.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers and drops cached views so the next
     * onStart looks them up again; the spinner is cleared as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio448353_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color and leaves the control strip unchanged; the
        // foreground is passed on, where -1 again means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        updateControlTints(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views this class looks up, such as R.id.recycler and the
        // music controls stub.
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache state of playlist items with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a check. For each
         * registered item, the task reconciles the cached flag with the file on disk, downloads
         * queued items when auto-download is allowed, turns stale PLAYING or STREAMING marks into
         * STOPPED, and gives the active playlist's current item the service's state; the result
         * says whether anything changed.
         */
        Audio448353 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean modified = false;
            if (current != null && activity.audioCacheService != null) {
                final boolean cacheAllowed = CachePolicy.isCacheAvailable();
                final boolean cacheDownload = CachePolicy.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is taken as
                    // AudioItem.empty(), and samePlaylist being false already keeps every row
                    // from being treated as current.
                    AudioItem streamingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameTrack(streamingItem);
                            // An item flagged as cached loses the flag when caching is unavailable
                            // or its file is gone; a DOWNLOADED item without the flag gets it when
                            // the file exists, or drops back to NONE.
                            if (activity.audioCacheService.isRegistered(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState queuedCacheItemState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is allowed
                                // and the item is downloadable and not live; a row marked PLAYING
                                // or STREAMING that is not the current item of the active playlist
                                // becomes STOPPED.
                                if (cacheDownload && queuedCacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((queuedCacheItemState == CacheItem.CacheState.PLAYING ||
                                        queuedCacheItemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service skips the update through continue.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(itemUrl, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the cached flags and the DOWNLOADED
                    // state are reconciled, by the same rules as above; playback marks are left
                    // alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isRegistered(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and changed something.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
