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
import android.support.v7.app.AlertDialog;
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
 * Audio playlist screen with playback controls, track info and sound
 * (ringtone, notification, alarm) options.
 */
public class Audio448370 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Filled from the binder in playerConnection.onServiceConnected and cleared in onDestroy. It
	 * is null until the bind completes, so every playback path tests it before sending an intent
	 * or reading state.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Filled by cacheConnection. When it is null, the download and delete actions start
	 * AudioCacheService with an intent instead of calling it directly, and cancelling a download
	 * does nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set and cleared only by cacheConnection's two callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled with interruption and dropped in onStop, so a sync never outlives the started
	 * state of the screen.
	 */
	private PlaylistCacheTask cacheSyncTask;
	/**
	 * The string resource of the app's label; -1 until onCreate reads it.
	 */
	int appNameResId = -1;

	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its rows, and
	 * onSaveInstanceState reads its scroll view to keep the scroll position across recreation.
	 */
	View trackInfoView;
	/**
	 * Saved only while the info dialog is showing, reset to 0 by showTrackInfo, and applied
	 * through a posted scrollTo so it takes effect after the dialog has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the title row of the info dialog; an empty or null value shows the
	 * track_has_no_title string instead.
	 */
	String trackInfoTitle;
	/**
	 * The album, artist, year, stream-status and description fields below each drive one row of
	 * the info dialog, and a null or empty value hides that row's heading, divider and text
	 * together.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem; // Set when checking for track info
	/**
	 * The running fetch for the info dialog. showTrackInfo and the progress dialog's cancel
	 * listener clear it, and onDestroy cancels it so no result is delivered to a destroyed screen.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewTrackUrl to decide whether a live stream's status page is fetched again; it
	 * is carried through the saved instance state. It is volatile so a value written on another
	 * thread is seen on the UI thread.
	 */
	volatile String lastInfoUrl;
	/**
	 * Together with pendingPermissionIndex it remembers which sound action (1 ringtone, 2
	 * notification, 3 alarm) and which list position are waiting on a permission. Both are -1 when
	 * nothing is pending, and every path that ends a request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	/**
	 * True when the track resources need expanding by the playlist manager. In that case the
	 * playlist is loaded, saved and reloaded through that service, and the refresh action stays in
	 * the options menu.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are present. It is
	 * cleared after one use so later reconnections do not restart playback.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null before the menu exists or when the refresh item was
	 * removed. startRefreshAnimation falls back to progressStartPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts it once the item is found. It is saved in the instance state.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. Only an expandable
	 * playlist sets it.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until the user confirms or cancels it.
	 * When restored as true, onCreate asks for a fresh playlist load instead of accepting a
	 * day-old one.
	 */
	boolean trackInfoShowing;

	/**
	 * A single Toast reused by showToast, so a new mode message replaces the text of the previous
	 * one instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheManager pendingTask;

	/**
	 * The swatch color, if any.
	 */
	private int swatchColor;
	/**
	 * The accent color, if any.
	 */
	private int accentColor = -536870913;
	/**
	 * The secondary color, if any.
	 */
	private int secondaryColor = -536870913;

	/**
	 * serviceStarting is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
	 * onStop clears both flags together.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Feature switches for the context menu and share action. Each is checked both when the menu
	 * is built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Which visibility the next blink tick applies; blinkCurrentTime flips it after every tick.
	 */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private Playlist playlist;

	/**
	 * Created during field initialisation, so it posts to the looper of the thread that constructs
	 * the activity; showTrackInfo and the info-dialog failure paths use it to run dialog work
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
	 * precedence over autoPlayFirst and is reset to -1 after one use, whether or not the track was
	 * played.
	 */
	private int autoPlayTrack = -1;

	private static boolean debugMode = true;

	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * paths compare it with the no_track string to tell a placeholder from a real title, and it is
	 * carried through the saved instance state.
	 */
	private String statusText;

	/**
	 * Returns the lower-cased "audio_event" event name.
	 */
	private static String getAnalyticsEventName() {
		return ("audio" + "_event").toLowerCase();
	}

	/**
	 * Maps a RingtoneManager sound type to its user-facing label for toasts. Any value other than
	 * the ringtone, notification and alarm types throws IllegalArgumentException, so callers must
	 * pass only those three.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Called on every tick of blinkController to flash the elapsed time while paused. Because
	 * blinkVisible starts false and is flipped after it is applied, the first tick hides the label
	 * and the second shows it again.
	 */
	private void blinkCurrentTime() {
		if (currentTimeView != null) {
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && this.hasTelephony()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position set when the menu was built; -1 marks an entry not
		// built here, which goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids 1-3 double as the permission request codes
		switch (item.getGroupId()) {
		// Without the system write-settings permission the write-settings dialog comes first, and
		// onActivityResult resumes with the storage permission step. With it, the flow goes
		// straight to the storage permission step. The same pattern repeats for groups 2 and 3.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		// Shares a plain-text line built from the selected track, with the app name as fallback
		// text when the built line is empty.
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem share = playlist.getItem(position);
					if (share != null) {
						String nowPlayingText = buildNowPlayingText(share);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(
											R.string.listening_to,
											AppInfo.getName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		// Only stores the item and opens progress dialog 3; the actual fetch is started by
		// onPrepareDialog for that dialog.
		case 6:
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(position);
				if (trackInfo != null) {
					trackInfo.type.isLiveStream();
					trackInfoItem = trackInfo;
					showDialog(3);
				}
			}
			return true;
		// Downloads the track and plays it when done. Fresh request codes from RequestCodes.next
		// keep each PendingIntent distinct, because PendingIntents that differ only in extras
		// would otherwise be treated as the same one and have their extras overwritten.
		case 11:
			if (playlist != null) {
				AudioItem download = playlist.getItem(position);
				if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
					// The cache service fires this play intent once the
					// download is done, so the track starts right away.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = download.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev633959.app874269.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra(
							"com.mivorio.dev633959.app874269.extra.TRACK_INDEX",
							position);
					playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
					// Pending intent to load the playlist if needed
					if (currentPlaylist != null) {
						playIntent.putExtra(
								"com.mivorio.dev633959.app874269.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent
							.putExtra(
									"com.mivorio.dev633959.app874269.extra.PLAYLIST_MANAGER_PREFIX",
									Audio448370_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.mivorio.dev633959.app874269.extra.TITLE", title);
					}
					// A second PendingIntent that asks the playlist manager to load the saved
					// playlist file. It travels inside the play intent so the playlist can be
					// reloaded before the track index is applied.
					Intent loadIntent = Audio448370_PlaylistManager
							.createLoadIntent(this,
									"Audio448370_playlist.json");
					PendingIntent loadPending = PendingIntent
							.getService(this, RequestCodes.next(),
									loadIntent, 0);
					playIntent.putExtra(
							"com.mivorio.dev633959.app874269.extra.PLAYLIST_LOAD_INTENT",
							loadPending);
					PendingIntent autoplayIntent = PendingIntent
							.getService(this, requestCode,
									playIntent, 0);
					// PendingIntent.getService can return null, in which case nothing is queued
					// and an error toast is shown.
					if (autoplayIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service queues the download directly. Otherwise a DOWNLOAD
					// intent carries the source URI, the autoplay flag and the autoplay
					// PendingIntent to AudioCacheService.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(
								download.uri, false, true, autoplayIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev633959.app874269.extra.FROM_URI",
								download.uri);
						downloadIntent
								.putExtra(
										"com.mivorio.dev633959.app874269.extra.AUTOPLAY",
										true);
						downloadIntent
								.putExtra(
										"com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT",
										autoplayIntent);
						startService(downloadIntent);
					}
					// Leaves the switch to the analytics calls at the end of the method; cases
					// that return directly skip those calls.
					break;
				}
			}
			return true;
		// Same download as group 11 but without autoplay. Live streams and items that are not
		// downloadable are skipped.
		case 12:
			if (playlist != null) {
				AudioItem download = playlist.getItem(position);
				if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(download.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev633959.app874269.extra.FROM_URI",
								download.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			return true;
		// Cancelling needs the bound cache service; without it there is no intent fallback and
		// nothing happens.
		case 13:
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem download = playlist.getItem(position);
					if (download != null) {
						audioCacheService
								.cancelDownload(download.uri);
					}
				}
			}
			return true;
		// Both groups play the row and then fall through to the analytics calls after the switch.
		case 14:
		case 15:
			playTrack(position);
			break;
		// Pauses only when the service holds this playlist and the chosen row is its current
		// track, so a menu opened on another row cannot pause the playing one.
		case 16:
			if (audioService != null && playlist != null
					&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(playIntent);
			}
			return true;
		// Stop follows the same rule as pause: only the current track of this playlist is
		// affected.
		case 17:
			if (audioService != null && playlist != null
					&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playIntent);
			}
			return true;
		// Restarts a track from the beginning. For the current track of this playlist it also
		// seeks the player to 0; for any other row only the stored progress is reset, which needs
		// the cache service. The list is redrawn only when one of these changes was made.
		case 18:
			if (audioService != null && playlist != null) {
				boolean update = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemUri(position), 0);
					}
					update = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemUri(position), 0);
						update = true;
					}
				}
				if (update) {
					RecyclerView.Adapter<?> adapter = playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Removes the track's cached copy, through the bound service or else through a DELETE
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem download = playlist.getItem(position);
				if (download != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(download.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev633959.app874269.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.mivorio.dev633959.app874269.extra.FROM_URI",
								download.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break out of the switch (11 after queuing, 14 and 15).
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets the content view, so the views looked up below exist from here on.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448370_activity_title);

		// The music controls are inflated from a stub before the buttons are looked up, since the
		// play, pause, previous and next buttons live in that layout. setInflatedId(View.NO_ID)
		// keeps the inflated layout's own id.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View control = stub.inflate();
			if (control == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause fields may already hold views, so they are only looked up when still
		// null; the other buttons are local and looked up each time.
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
		boolean isStarting = false;
		// Not null-checked: the layout must contain R.id.recycler, or setHasFixedSize throws.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Read only once per instance, since -1 marks it as not yet resolved.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// Restores the track-info state. isStarting becomes true when the info dialog was showing
		// or an info fetch was in progress, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			isStarting = trackInfoShowing;
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				isStarting = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Showing the restored status text right away keeps an error or placeholder title
			// through recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// An AutoPlayTrack extra of -1 or a missing extra means nothing is auto-played.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is already loading or expanding, its pending broadcast will deliver the
		// playlist, so no second request is sent.
		if (!Audio448370_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading or expanding yet: load the cached playlist or
			// build it from the resources.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio448370_track_types,
					R.array.Audio448370_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is reused. While
				// track info is showing or being fetched, a max age of 0 is passed instead.
				long maxAge = 0;
				if (!trackInfoShowing && !isStarting) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				// The answer arrives in PlaylistManagerReceiver. PLAYLIST_NOT_LOADED, for example
				// when the saved file is missing or too old, makes the receiver expand the
				// playlist from the resources.
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expanding is built synchronously from the four resource
				// arrays and shown immediately, without going through the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio448370/playlist_874269_633959_448370";
				expander = expander.fromResources(this,
						R.array.Audio448370_track_files,
						R.array.Audio448370_track_titles,
						R.array.Audio448370_track_descriptions,
						R.array.Audio448370_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// Uses the activity class name as the playlist id, the same value expandPlaylist
				// uses, so both paths give the same id.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state the expandable flag must be recomputed, because no bundle value
			// exists; with saved state the restored flag is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio448370_track_types,
						R.array.Audio448370_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}

			// Shows the refresh spinner for an expansion that is already running; if the menu is
			// not ready yet, the request is deferred.
			if (Audio448370_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display dispObject = wm.getDefaultDisplay();
		if (dispObject != null) {
			displayRotation = dispObject.getRotation();
		}
		// Derives the accent and secondary colors from the toolbar theme before any palette swatch
		// arrives; onToolbarSwatchReady may later replace them.
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation(); }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} 

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		// The share text prefers the service's now-playing text while a track is prepared,
		// skipping the no_track placeholder, and appends the stream URI for remote items. For
		// example a prepared remote track titled "Song" gives the listening_to text for "Song", a
		// space, then its URI. Without a prepared track the text is built from the playlist's
		// current item, and the app name is the last fallback.
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + nowPlaying.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId)); }
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle entries leave handled false, so the selection is also passed to the
		// superclass and its result is returned.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat changes need a playlist; without one the item falls through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Sends stop only when the service is bound, but the item counts as handled either way.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the scroll position and current track before expanding, so refreshPlaylistView can
		// scroll back once the expanded list arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored shuffle mode and then the stored repeat
		// mode, so the radio entries reflect the preferences each time the menu opens.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu submenu = mi.getSubMenu();
			if (submenu != null) {
				mi = submenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu submenu = mi.getSubMenu();
			if (submenu != null) {
				int menuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				mi = submenu.findItem(menuId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio448370_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastInfoUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		preferredPlayerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		// Shows the idle, disabled controls until the service connects; onServiceConnected then
		// refreshes them again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio448370_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next lookups find them again, and a null
		// trackTitleView makes refreshPlaybackUi rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info fetch before the screen goes away so its result is not
		// delivered afterwards.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again once the delayed ad load is signalled.
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Makes the row current in the local playlist, then asks the service to play it. The item is
	 * read from the adapter, so the index must be within the adapter's list, and without a bound
	 * service the method returns after only moving the local index. Clearing trackTitleView forces
	 * refreshPlaybackUi to take the new now-playing text.
	 */
	private void playTrack(int playIndex) {
		PlaylistAdapter adapter;
		if (playlist != null) {
			playlist.setCurrentIndex(playIndex);
		}
		adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = adapter
					.getItem(playIndex);
		}
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX",
						playIndex);
				startService(playIntent);
				trackTitleView = null;

				// If the service is not bound, the same play intent is also used to bind, and
				// onServiceConnected refreshes the controls; otherwise they are refreshed right
				// away.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			} else {
				return;
			}
		}
	}

	// Connect to the service
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Service connected
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
			// The icons follow the stored preferences, not the service's list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Service disconnected
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Service connected
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService
					.setCurrentFile("audio_cache.dat");
			audioCacheService
					.requestLoad("Audio448370_cache.dat");
		}

		// Service disconnected
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The cache service reference itself is kept; only the bound flag and pendingTask are
			// cleared.
			cacheBound = false;
			pendingTask = null;
		}
	};

	// Called when the user clicks a button
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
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

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * The stored "REPEAT_MODE" preference wins and defaults to OFF, so whenever preferences are
	 * available a mode comes from them. valueOf throws IllegalArgumentException for an unknown
	 * stored name. The playlist, service and OFF fallbacks apply only when no preferences are
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Places a playlist with only the name, source, modes and id in the manager as its loaded
	 * playlist, then asks the manager to fill it from the four resource arrays and save it to the
	 * playlist file. The result comes back as PLAYLIST_EXPANDED or as an ERROR with
	 * ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		// Start creation of default playlist
		Intent expandIntent = new Intent(
				"com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio448370_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.name = "Audio448370/playlist_874269_633959_448370";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio448370_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio448370_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio448370_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio448370_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio448370_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME",
				"Audio448370_playlist.json");
		expandIntent
				.putExtra(
						"com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and only given the new playlist afterwards, so row
	 * views are reused. The scroll position stored under "listIndex" by savePlaybackState is then
	 * restored.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		PlaylistAdapter adapter = null;
		if (playlistView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio448370);
			playlistView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the saved scroll position.
		SharedPreferences preferences = getPreferences(MivorioActivity.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// A pending auto-play starts only when the service is stopped, or paused on a different
		// playlist, so playback already belonging to this playlist is not interrupted. The request
		// is cleared even when it is not acted on.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Holds the repeat and shuffle preferences under a fixed name, shared by every screen that
	 * uses that name, unlike getPreferences, which is private to this activity and holds the
	 * scroll and track state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev633959.app874269.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
	 * three are empty; for example title "T", album "A", no artist and year "Y" gives "T (A, Y)".
	 * Remote items get a space and their URI appended. An item without a title yields just its
	 * URI, and a null item yields an empty string. The result is wrapped in the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String content = "";
		String title = null;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0) ? true
						: false;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true
						: false;
				boolean hasYear = (year != null && year.length() > 0) ? true
						: false;
				if (hasAlbum || hasArtist || hasYear) {
					content = title + " (";
					if (hasAlbum) {
						content = content + album;
						if (hasArtist) {
							content = content + ", " + artist;
						}
						if (hasYear) {
							content = content + ", " + year;
						}
					} else {
						if (hasArtist) {
							content = content + artist;
							if (hasYear) {
								content = content + ", " + year;
							}
						} else {
							if (hasYear) {
								content = content + year;
							}
						}
					}
					content = content + ")";
				} else {
					content = title;
				}
				if (item.isRemote()) {
					if (content.length() > 0) {
						content = content + " ";
					}
					content = content + item.uri;
				}
			} else {
				String mediaUrl = item.uri;
				if (mediaUrl != null && mediaUrl.length() > 0) {
					content = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, content);
	}

	/**
	 * Receives the playlist manager's results and installs the delivered playlist on this screen
	 * and, where it belongs, in the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For PLAYLIST_LOADED, updateService is computed before the playlist field is
			// replaced, so it compares the service's list with the previously shown one. Stored
			// repeat and shuffle modes override those read from the file, and the loaded list is
			// written back through savePlaylist.
			String action = intent.getAction();
			if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Hand the new playlist to the service only if it has none
				// or is playing this one
				boolean updateService = false;
				if (audioService != null) {
					updateService = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio448370_PlaylistManager
						.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					passPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the default playlist if it's not cached
				expandPlaylist();
			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED without the save, since the expand request already
				// asked the manager to save. The spinner is stopped even when no playlist was
				// delivered.
				boolean updateService = false;
				if (audioService != null) {
					updateService = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio448370_PlaylistManager
						.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					passPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
				}
				stopRefreshAnimation();

			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only an expansion error
				// changes the UI, by stopping the spinner.
				String status = intent
						.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
					switch (plStatus) {
					case ERROR_LOADING:
						return;
					case ERROR_SAVING:
						return;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// We're showing a playlist that we aren't playing; ignore
				return;
			}
			// The state extra is parsed with PlaybackState.valueOf. Playing refreshes the
			// controls, which also restarts the per-second progress updates; Stopped resets the
			// seek bar and time and blanks a real title while keeping the no_track placeholder;
			// Paused starts the blink; Preparing shows the now-playing text and resets progress.
			// The list is redrawn after each state so row indicators follow.
			if ("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev633959.app874269.extra.STATE");
				intent.getIntExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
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
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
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
				}
				RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Progress is applied only when a seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev633959.app874269.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty text becomes the no_track placeholder. A real text is blanked while the
				// service is stopped and a real title is shown, which keeps a stopped player from
				// displaying a stale track name.
				String newTrackTitle = intent
						.getStringExtra("com.mivorio.dev633959.app874269.extra.NOW_PLAYING_TEXT");
				if (newTrackTitle == null || newTrackTitle.length() == 0) {
					newTrackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText
											.equals(getString(R.string.no_track))) {
								newTrackTitle = "";
							}
						}
					}
				}
				setTrackTitle(newTrackTitle);
			} else if ("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev633959.app874269.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message leaves it unchanged.
				String errorTitle = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");
				if (errorTitle != null) {
					setTrackTitle(errorTitle);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Opens the info dialog for a track with optional stream metadata. Clearing infoTask and
	 * trackInfoItem first ends the fetch state, so a later cancel of the progress dialog does
	 * nothing. The dialog work is posted to handler so it runs on that handler's thread.
	 */
	void showTrackInfo(final AudioItem trackInfo,
			final StreamMetadata info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed instead of dismissed, so the next
					// showDialog(3) builds a new one.
					removeDialog(3);
					String desc = "";
					// StreamMetadata.empty() stands for "no metadata"; in that case only the track
					// title is shown.
					if (info != null && info != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title becomes the track title, two line
						// separators, then the song, for example "Station", a blank line and
						// "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfo.title
									+ newLine
									+ newLine
									+ info.getSongTitle();
						} else {
							trackInfoTitle = trackInfo.title;
						}
						// A status of 0 shows as offline; any other value shows as online.
						desc = getString(info.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online)
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = trackInfo.title;
					}
					trackInfoShoutcast = desc;
					// Artist, album and year are cleared so those rows are hidden; only the title,
					// stream status and the item's description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfo.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewTrackUrl(trackInfo.uri);
				}
			});
		}
	}

	/**
	 * Stops the blink cycle with the time visible.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick of the timer flips the elapsed-time label between visible and invisible. It is
	 * started for a paused player and stopped through stopBlinking.
	 */
	private BlinkTimer blinkController =
			new BlinkTimer(new Runnable() {
				@Override
				public final void run() {
					blinkCurrentTime();
				}
			});

	/**
	 * Copies the player position into the seek bar and the elapsed label, showing 0:00 when the
	 * position is -1. While the service reports playing it schedules itself again 1000 ms later on
	 * the seek bar, and the chain ends once playback stops or the seek bar reference is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The pause button is shown only when playing is true and the service holds this playlist; in
	 * every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = (playing && isPlayingCurrentPlaylist()) ? true : false;
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The seek bar is looked up again on each call, since onStop clears it. Live controls need a
	 * bound service playing this playlist; otherwise all controls are reset to the idle state with
	 * the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// A null title view, as left by playTrack and onStop, forces the now-playing text.
				// Otherwise only a missing or placeholder title is replaced, so an error message
				// from the service stays visible.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				} else {
					if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
				}
				int position = audioService
						.getCurrentPosition();
				// Both position and duration use -1 for unknown, which is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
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
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while the service still holds this playlist; progress
			// set by code comes through with fromUser false and is ignored here.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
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
			RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks the label up once and then reuses it; nothing happens if the layout lacks it.
	 * setTotalTimeText follows the same pattern.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Removes the spinner from the refresh item and cancels any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressStartPending = false;
	}

	private void startRefreshAnimation() {
		// Replaces the refresh icon with the progress layout.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		} else {
			// Started once the refresh menu item exists
			progressStartPending = true;
		}
	}

	/**
	 * statusText is updated even if the view is missing, so the saved state and the placeholder
	 * checks stay accurate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Applies the mode to the service and to the shown playlist, updates the icon, and stores it
	 * with commit, which writes the preference synchronously. The toast appears only for a
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE reorders the shown playlist, and the service's list is shuffled only when its order
	 * differs from the shown one, so a list already in that order is not shuffled a second time.
	 * SEQUENTIAL only changes the mode field here. The mode is then stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = false;
				if (playlist != null) {
					shouldShuffle = !serviceList.hasSameOrder(playlist);
				} else {
					shouldShuffle = true;
				}
				if (shouldShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		if (playlistView.getAdapter() != null) {
			playlistView.getAdapter().notifyDataSetChanged();
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and uses the secondary color; SHUFFLE keeps the
	 * current drawable and uses the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int color;
		switch (mode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable. The last setColorFilter call sets the tint, so ALL_TRACKS ends with the accent
	 * color and OFF with the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton == null) {
			return;
		}
		int color;
		switch (mode) {
		case OFF:
			repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ONE_TRACK:
			repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		case ALL_TRACKS:
			repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
					R.attr.colorPrimary));
			color = accentColor;
			break;
		default:
			repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The intent carries only the file name, and the playlist itself is handed to the manager
	 * through setLoadedPlaylist just before the service is started.
	 */
	private void savePlaylist() {
		// Save the playlist to its cache file
		Intent saveIntent = new Intent(
				"com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.SAVE",
				null,
				this,
				Audio448370_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME",
				"Audio448370_playlist.json");
		Audio448370_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's player state name and current index, in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// Save the visible position of the first track in the playlist.
		int firstVisibleListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleListIndex == RecyclerView.NO_POSITION) {
			firstVisibleListIndex = 0;
		}
		SharedPreferences sp = getPreferences(MivorioActivity.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putInt("listIndex", firstVisibleListIndex);
				if (playlist != null) {
					spe.putString("playerState", playlist.playerState.name());
					spe.putInt("currentTrack", playlist.getCurrentIndex());
				}
				spe.commit();
			}
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause lets refreshPlaylistView scroll back to the same row after the
		// screen returns or is recreated.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Hands a newly delivered playlist to the service without losing the service's place. If the
	 * service holds a list that differs from the shown one, the new list must be the same
	 * playlist; otherwise the method returns and the service keeps its own. The service's current
	 * track is then carried into the new list, for example index 3 when the new list holds the
	 * playing item there, or index 5 when that item moved to 5, found first as an item and then by
	 * URI.
	 */
	private void passPlaylistToService(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepareComparison();
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// Carry the service's current track over to the new playlist
				int newPlaylistTrack = servicePlaylist.getCurrentIndex();
				// The service's index is kept only while the new playlist holds the item being played
				// at it. Otherwise that item is looked up in the new playlist, first as an item and then
				// by URI. An index that is not valid there is not applied.
				if (newPlaylistTrack == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(newPlaylistTrack),
						audioService.getCurrentItem())) {
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						newPlaylistTrack = newPlaylist.indexOf(trackItem);
						if (newPlaylistTrack == -1) {
							newPlaylistTrack = newPlaylist.indexOfUri(trackItem.uri);
						}
					} else {
						newPlaylistTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(newPlaylistTrack)) {
					newPlaylist.setCurrentIndex(newPlaylistTrack);
				}
			}
			// The new list takes over the service's playback state whenever the service had a list
			// of its own.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * True only with a bound cache service and a non-empty name whose path, as reported by that
	 * service, exists on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448370_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Empty or null messages are ignored. The single toast is created lazily and then reused, with
	 * only its text changed.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage == null || toastMessage.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}

	/**
	 * Records the pending action first, then asks the user to open the system screen for modifying
	 * settings for this app. Request code 50 brings the answer to onActivityResult; declining or
	 * cancelling the dialog clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int type,
			final int listPosition) {
		pendingPermissionType = type;
		pendingPermissionIndex = listPosition;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev633959.app874269"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The result code is not used; the permission is checked again directly. When it is
		// granted, the flow continues to the storage step with the remembered action and row, and
		// otherwise the pending action is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1
						&& pendingPermissionIndex != -1) {
					requestSoundPermission(pendingPermissionType,
							pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * From API 23 writing system settings needs Settings.System.canWrite; on older versions it is
	 * reported as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending action, then makes sure storage writes are permitted. The permission
	 * request uses the sound type (1, 2 or 3) as its request code, so onRequestPermissionsResult
	 * can map the answer back to the right sound type. When the permission is already granted, the
	 * track is set right away and the pending action is cleared.
	 */
	private void requestSoundPermission(final int type, final int listPosition) {
		pendingPermissionType = type;
		pendingPermissionIndex = listPosition;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check Should Show Request Permission Rationale value
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why storage access is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio448370.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									return;
								default:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				// Reply to result is delivered to onRequestPermissionsResult
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		} else {
			// Permission has already been granted, so proceed.
			switch (type) {
			case 1:
				setTrackAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(listPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Refuses when external storage is not mounted, when the row has no item, when the item is a
	 * live stream, or when a ringtone is requested on a device without telephony, each with a
	 * toast naming the sound type. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type, and reports back through SetRingtoneReceiver's broadcasts.
	 */
	private void setTrackAsSound(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String soundType = getSoundTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG)
					.show();
			return;
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}				
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundType = getSoundTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundType),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra(
							"com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setIntent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setIntent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener dialogClickListener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// Delegates to the shared static checker with the "material" parent.
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	/**
	 * Whether the service is playing the playlist shown on this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControlsView = findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Picks the accent color from the argument or, for -1, from the toolbar theme's text color; a
	 * theme lookup that returns 0 leaves the previous accent in place. The secondary color starts
	 * equal to the accent and is derived from the toolbar theme when one exists. Transport buttons
	 * and time labels get the accent, while the shuffle and repeat icons get the secondary color
	 * until their update methods recolor them by mode.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeTextColor = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeTextColor != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, themeTextColor));
				this.accentColor = themeTextColor;
			}
		} else {
			this.accentColor = themeColor;
		}
		this.secondaryColor = this.accentColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeRes), this.accentColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog only
					// while a fetch is running.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (!trackInfoShowing || trackInfoView == null) { return; }
			TextView tv = trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String displayTitle = "";
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					displayTitle = trackInfoTitle;
				} else {
					displayTitle = getString(R.string.track_has_no_title);
				}
				tv.setText(displayTitle);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						sv.post(new Runnable() {
							@Override
							public final void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			final AudioItem trackInfo = trackInfoItem;
			if (trackInfo != null) {
				// Live streams fetch their status page only when the URL differs from lastInfoUrl;
				// otherwise the dialog opens at once with empty metadata, which shows only the
				// track title.
				if (trackInfo.type.isLiveStream()) {
					// Live stream: fetch the stream's status page unless it
					// was already fetched
					if (isNewTrackUrl(trackInfo.uri)) {
						trackInfoItem = trackInfo;
						StreamStatusListener htmlHandler = new StreamStatusListener(this, trackInfo);
						HtmlFetchTask task = new HtmlFetchTask(htmlHandler);
						infoTask = task; 
						task.execute(new String[] { trackInfo.uri });
					} else {
						showTrackInfo(trackInfo, StreamMetadata.empty());
					}
					break;
				}
				trackInfoItem = trackInfo;
				TrackTagsListener infoHandler = new TrackTagsListener(this, trackInfo);
				// Asset tracks are read through an asset file descriptor, and their path gets the
				// owning playlist's folder prefix, for example folder "music" and uri "a.mp3" give
				// "music/a.mp3". When the asset cannot be opened, the fetch state is cleared and
				// ItemInfoRunnable is posted instead.
				if (trackInfo.isAsset()) {
					// Playing an asset
					final AssetInfoTask task = new AssetInfoTask(infoHandler);
					infoTask = task;
					try {
						String filename = trackInfo.uri;
						// A list loaded again after a rotation may not have arrived yet; the
						// manager's list has the same folder.
						Playlist owner = playlist != null ? playlist : Audio448370_PlaylistManager.getLoadedPlaylist();
						String subfolder = owner != null ? owner.folder : null;
						if (subfolder != null && !"".equals(subfolder)) {
							filename = subfolder + "/" + filename;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new ItemInfoRunnable(this, 
												trackInfo));
						}
					}
				} else {
					// Playing a file
					final RemoteInfoLoader loaderTask = new RemoteInfoLoader(infoHandler);
					infoTask = loaderTask;
					loaderTask.execute(new String[] { trackInfo.uri });
				}
			} else {
				// With no item to describe, TrackInfoFailedRunnable is posted.
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * A null URL never counts as new; any other URL does unless it equals lastInfoUrl.
	 */
	private boolean isNewTrackUrl(String currentTrackUrl) {
		return currentTrackUrl != null && !currentTrackUrl.equals(lastInfoUrl);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the current playback.
	 */
	final class PlaylistCacheTask extends
			AsyncTask<Object, AudioItem, Boolean> {
		Audio448370 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isCacheAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingList ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaName = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isRegistered(mediaName)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(mediaName);
								if (cachedItem.cached) {
									if (!(storageAvailable && activity.cacheFileExists(cachedItem.fileName))) {
										activity.audioCacheService.setItemFlag(mediaName, false);
										updated = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cachedItem.fileName)) {
										activity.audioCacheService.setItemFlag(mediaName, true);
									} else {
										activity.audioCacheService.setItemState(mediaName, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cachedItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingList || !isCurrentItem)) {
									activity.audioCacheService.setItemState(mediaName, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							if (playingList && isCurrentItem) {
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current row that is neither playing nor paused keeps its
									// state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(mediaName, playingState);
								updated = true;
							}
						}
					}
				} else {
					// Without a bound player only the cached flags are reconciled with the files
					// on disk.
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaName = item.uri;
							if (activity.audioCacheService.isRegistered(mediaName)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(mediaName);
								if (cachedItem.cached) {
									if (storageAvailable && activity.cacheFileExists(cachedItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(mediaName, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cachedItem.fileName)) {
										activity.audioCacheService.setItemFlag(mediaName, true);
									} else {
										activity.audioCacheService.setItemState(mediaName, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task leaves the list untouched; otherwise the list is redrawn only when
			// a change was made.
			if (isCancelled()) {
				return;
			}
			if (result.booleanValue() && activity.playlistView != null) {
				RecyclerView.Adapter<?> adapter = activity.playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * maxAge is sent as MAX_AGE_MILLISECS; callers pass DateUtils.DAY_IN_MILLIS or 0. The outcome
	 * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		// Read the playlist into memory
		Intent loadIntent = new Intent(
				"com.mivorio.dev633959.app874269.Audio448370.PlaylistManager.action.LOAD",
				null,
				this,
				Audio448370_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME",
				"Audio448370_playlist.json");
		loadIntent
				.putExtra(
						"com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(loadIntent);
	}

}
