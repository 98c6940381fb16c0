/*
 * Runs the screen for one audio playlist: it shows the tracks in a RecyclerView and drives
 * playback through a bound AudioService. It also binds an AudioCacheService for downloads and
 * cached files, and it listens for local broadcasts from the player, the ringtone service and
 * Audio448363_PlaylistManager. When the track resources are expandable, the playlist arrives
 * through the manager: a LOAD, EXPAND or SAVE intent goes out, the list is exchanged through the
 * manager's static current playlist, and a broadcast comes back. Otherwise the list is built
 * straight from resource arrays in onCreate. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the local list and the service's list. onStart binds the player
 * and registers receivers, and onStop saves the list, unbinds the player and unregisters the
 * receivers.
 */
package com.mivorio.dev633959.app874269;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's listener
 * for row clicks and row context menus.
 */
public class Audio448363
	extends MivorioActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Names the shared preferences file that holds the shuffle and repeat mode names. The scroll
	 * position and player state go to the separate getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev633959.app874269.AudioActivity";
	private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_NAME = "REPEAT_MODE";
	/**
	 * Given to the PlaylistExpander as the playlist name in both the resource path in onCreate and
	 * the expand path, so both build lists under the same name.
	 */
	protected static final String PLAYLIST_NAME = "Audio448363/playlist_874269_633959_448363";

	/**
	 * Ids for managed dialogs. The progress dialog is shown first, and its onPrepareDialog starts
	 * the background fetch that later opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * These codes serve twice: as runtime permission request codes, and as the selector for the
	 * ringtone type in setRingtoneOrSound and onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Activity result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The same file name goes with every LOAD, SAVE and EXPAND intent, so all three act on one
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio448363_playlist.json";

	/**
	 * Bundle key for the item whose info was being fetched when the activity was saved; onCreate
	 * restores it.
	 */
	private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String TAG_LAST_BAD_7_HTML = "LastBad7Html";

	private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Bundle keys for the track info dialog's scroll offset and for the refresh spinner and
	 * refresh action flags; onSaveInstanceState writes them and onCreate reads them.
	 */
	private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TAG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String TAG_STATUS_TEXT = "StatusText";

	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances share one checker; isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Text for the track info dialog. setTrackInfo fills these fields, onPrepareDialog reads them,
	 * and they survive recreation through the saved Bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while track info is being fetched. onResult shows a result only if its item still
	 * equals this one, so clearing it discards late results.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running track info task, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last live stream whose page fetch failed. isNewHtml compares against it, so a
	 * repeat request for that uri skips the fetch and shows empty metadata. It is volatile, so a
	 * write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Null when the menu is not yet created or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate looks it up once.
	 */
	int appNameResId = -1;
	/**
	 * Carry the chosen ringtone action and row across the rationale dialog, the permission request
	 * and the write-settings screen. -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * True while the track info dialog should be shown. It is saved so a recreated activity knows
	 * the dialog was open.
	 */
	boolean showingTrackInfo;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text put in the title view, recorded even when the view is missing. It is compared with
	 * the no_track string and saved across recreation.
	 */
	private String statusText;
	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Colours in ARGB form. Both start equal until applyToolbarTheme derives them from the toolbar
	 * theme.
	 */
	private int defaultTint = 0xdfffffff;
	private int dimmedTint = 0xdfffffff;
	/**
	 * bindRequested turns true as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private int toolbarColor;
	private boolean shareOptionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheManager pendingLoader;
	/**
	 * Created with the activity, which Android constructs on the main thread, so posted runnables
	 * run on the UI thread. That is where dialogs must be shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first has both a playlist and the service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
			ComponentName className,
			IBinder service
		)
		{
			// The service is reached through the binder's serviceRef, so audioService can be null
			// here. Each use below checks for that.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Brings the seek bar, times, title and buttons in line with the service before the
			// playlist is reconciled.
			updateServiceState();

			// If this list is paused in the service, the current time starts blinking at once.
			if (audioService != null
				&& isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Reconciles the two lists. If the service already holds a non-empty copy of the same
			// playlist, the activity adopts the service's instance and the adapter shows it. If
			// the service has none or an empty one, the activity's list is handed over. A
			// different non-empty list in the service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist currentList = audioService.getPlaylist();

				if (currentList != null && currentList.size() != 0)
				{
					if (playlist.isSamePlaylist(currentList))
					{
						// Sharing the service's instance means index, order and player state
						// changes made by the service are seen here without copying.
						playlist = currentList;
						// Each handover or adoption resets the resume position and turns auto-play
						// off, so nothing restarts by itself.
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}

				// A requested track index wins over a generic auto-play of the first track. Both
				// flags are cleared once used, so the launch request plays only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Shuffle and repeat icons are redrawn from preferences after the lists are settled.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
			ComponentName className,
			IBinder service
		)
		{
			// The cache service arrives the same way as the player. Once it is bound, it is told
			// which files to use and asked to load its cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio448363_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Dropping the pending loader here means nothing waits on a service that is gone.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips visibility. blinkVisible starts false, so the first tick after start
		// hides the current time and the next one shows it.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position every 1000 ms. It reposts itself only while the service
	 * is playing, so the loop ends on pause or stop and updateServiceState starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 is not formatted; the label reads "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text from the item's tags. Title "Song", artist "A", album "B" and year
	 * "1999" give "Song (A, B, 1999)". Title plus album alone gives "Song (B)", and title plus
	 * year alone gives "Song (1999)". With no title the uri is used alone, and with neither the
	 * text is empty. The result is always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part is added only when at least one of artist, album and year
				// is present, so a bare title stays as it is.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details += year;
					}
					else
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					title = details + ")";
				}

				// Remote items get a space and their uri appended after the title, so a recipient
				// of the share text can open the stream.
				text = item.isRemote() ?
					(title.length() > 0 ? title + " " : title) + item.uri :
					title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request before anything else so the dialog callbacks and
	 * onRequestPermissionsResult can reach the position later. This ends in one of three ways: a
	 * rationale dialog, a system permission request, or the ringtone being set right away because
	 * storage permission is already held.
	 */
	private void setRingtoneOrSound(
		int requestCode,
		int position
	)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the user has declined before, a rationale dialog comes first. Its positive
			// button requests the permission with the stored code, while negative or cancel drops
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio448363.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				);
				return;
			}

			// Without a rationale the permission is requested directly. onRequestPermissionsResult
			// then uses pendingPosition and clears both pending fields.
			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				requestCode
			);
			return;
		}

		// Permission is already granted: the request code maps to a RingtoneManager type. An
		// unknown code does nothing but still clears the pending state.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				setRingtoneWithCheck(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtoneWithCheck(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setRingtoneWithCheck(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the stored list, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one starts an expand. onCreate passes one day, 24*60*60*1000 = 86,400,000 ms,
	 * or 0 when the track info was showing.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.action.LOAD",
			null, this, Audio448363_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setTrackInfo(
		AudioItem item,
		StreamMetadata metadata
	)
	{
		String shoutcastInfo;
		// Metadata is compared to StreamMetadata.empty() by reference, so only the shared empty
		// instance takes the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			// The stream's song title, when present, goes below the item title after a blank line;
			// an empty song title leaves the item title alone.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
				item.title + newline + newline + metadata.getSongTitle() :
				item.title;
			// Builds five lines: online or offline (status not 0 means online), current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastInfo = new StringBuilder()
				.append(getString(metadata.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(newline)
				.append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared, so onPrepareDialog hides those rows for every
		// item shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a task listener on any thread. The fields are cleared at once, while the
	 * dialog work is posted to the handler so it runs on the UI thread.
	 */
	private void showTrackInfo(
		final AudioItem item,
		final StreamMetadata metadata
	)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog before showing the result. Resetting the scroll
					// to 0 makes new info open at the top; only a restored dialog reuses a saved
					// offset.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, redraws the rows, stores the
	 * mode name with a synchronous commit and then shows the message. Toolbar menu items pass null
	 * and so show no toast; the indicator button passes text.
	 */
	private void setPlaylistMode(
		Playlist.ShuffleMode mode,
		String message
	)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();

		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			// The service's list is shuffled only if its order differs from the local list. When
			// both are the same instance, the first shuffle already changed the service's order,
			// so it is shuffled once, not twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}

		updateShuffleIndicator(mode);
		// Rows are redrawn because the shuffle may have changed their order.
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_NAME, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL draws with dimmedTint and SHUFFLE with the full defaultTint, so the
	 * icon shows bright when shuffle is on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// Only SEQUENTIAL sets the plain shuffle drawable; SHUFFLE keeps whatever drawable the
		// button already shows and just takes the brighter tint.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int tint;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = dimmedTint;
					break;
				case SHUFFLE:
					tint = defaultTint;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Picks the icon and tint per mode: OFF shows the dimmed repeat icon, ONE_TRACK the bright
	 * repeat-one icon, and ALL_TRACKS the bright repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			int tint;
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = dimmedTint;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = defaultTint;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = defaultTint;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first and on the local list second, then updates the icon and
	 * stores the mode name.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode mode,
		String message
	)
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

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_NAME, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers the back key and taps outside the dialog.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only when the service is playing this activity's list. While another list plays,
	 * this screen shows the play button. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * whether the file exists at the path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * A null uri counts as not new, and so does the uri of the last failed fetch. Every other uri
	 * is new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Shows the request dialog. Its positive button opens the system write-settings screen for
	 * this package, whose result arrives in onActivityResult under REQUEST_WRITE_SETTINGS. There,
	 * setRingtoneOrSound is retried if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(
		int requestCode,
		int position
	)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev633959.app874269"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			}
		);
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping its place. If the
	 * service's list differs from the activity's list and is not the same playlist, the new list
	 * is not handed over at all. If the service has no list, the new list is handed over as is.
	 */
	private void replacePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepareComparison();
				// When the service's list equals the activity's list, the index mapping is skipped
				// and only the player state is copied.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}

					int index = serviceList.getCurrentIndex();
					// The stored index is trusted only if newList holds the item the service is
					// actually playing at it. Otherwise the item is searched in newList, first by
					// identity and then by uri. For example, with the service on "b.mp3" and
					// newList [a, c, b.mp3], the index becomes 2.
					if (index == -1 ||
						!AudioItem.areSameTrack(newList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);
							if (index == -1)
							{
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or any other invalid index, leaves newList's own current
					// index unchanged.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's current playback state, so the UI reads
				// the right state from it.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the colour from the toolbar theme's text colour. If there is no such theme,
	 * defaultTint keeps its previous value. dimmedTint is its dimmed variant, used only for the
	 * shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				defaultTint = color;
			}
		}
		else
		{
			defaultTint = color;
		}

		// The dimmed colour comes from the toolbar theme's secondary colour, with defaultTint as
		// the fallback. Without a toolbar theme, the two tints stay equal.
		dimmedTint = defaultTint;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			dimmedTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
		}

		// Each control is tinted only if it exists in the inflated layout. Transport buttons and
		// times take the full tint, mode indicators the dimmed one.
		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(defaultTint);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(defaultTint);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(defaultTint);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row with an item, not
	 * a live stream, and, for the ringtone type only, a phone-capable device. Each failure shows a
	 * long toast and stops. On success the item, folder and type go to SetRingtoneService.
	 */
	private void setRingtoneWithCheck(
		int position,
		int ringtoneType
	)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG
						).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type needs it.
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
				).show();
				return;
			}

			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG
			).show();
			return;
		}

		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG
		).show();
	}

	/**
	 * The view is looked up lazily because onStop drops view references and the controls come from
	 * an inflated stub.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local cursor first, so even without a service the row shows as current. Playback
	 * starts only when the adapter has an item at that position and the service is known: the list
	 * is handed over and a play intent carries the index.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass()
			);
			intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes the next updateServiceState look the view up again and
			// rewrite the title from the service's now-playing text.
			titleView = null;

			// If the service is not bound yet, it is bound with the play intent, and
			// onServiceConnected does the state update.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateServiceState();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	private void setTrackTitleText(String text)
	{
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons see the latest text.
		statusText = text;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Builds a playlist descriptor with the stored modes and the class name as its id, and makes
	 * it the manager's current playlist before sending EXPAND. The intent carries the track
	 * resource array ids and asks for the result to be saved. The answer comes as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio448363_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio448363_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio448363_track_files
		);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio448363_track_titles
		);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio448363_track_descriptions
		);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio448363_track_types
		);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list. It then scrolls to the
	 * row saved by savePlaylistPosition, with 0 when nothing is saved, and runs any pending
	 * auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio448363
			));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on a different list,
				// since && binds tighter than ||. A service paused on this same list is left
				// paused, and one that is playing is never interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				// The requested index is used once, whether or not it actually played.
				autoPlayTrack = -1;
			}
			else
			{
				// With no pending request nothing more happens, and autoPlayPending stays false.
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, with OFF as the default. A stored name must match a RepeatMode
	 * constant, or valueOf throws. mode is null only when no preferences object was returned; then
	 * the local list, the service and finally OFF are tried in turn.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup for shuffle: the stored name, else the local list, the service and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row. -1, when no row is fully visible, is saved as 0,
			// and refreshPlaylistView scrolls back to it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The player state and current track are stored only when a playlist
						// exists; commit writes them synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is known and holds the same playlist as the activity; most
		// controls use this to decide whether to talk to the service.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 changing system settings needs a separate user grant checked with
		// Settings.System.canWrite. Below that, the method always returns true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the progress view in the refresh item if it exists. If not, it sets progressWhenReady
	 * so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshSpinner()
	{
		boolean waitForMenu;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			waitForMenu = false;
		}
		else
		{
			waitForMenu = true;
		}
		progressWhenReady = waitForMenu;
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private void updateServiceState()
	{
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Enabled controls and live values appear only while the service is on this list. Any
			// other case resets the controls to a stopped, no-track look.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The bar's maximum is the service duration, so bar progress, positions and
					// seekTo share the same units.
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when no view is known yet, no text was set, or
					// it shows no_track. That keeps a message set by an ERROR broadcast in place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// The poll loop starts only while playing; progressUpdater stops it on its own
					// once playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. Only user drags act: they seek the service
				// when it plays this list and always update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Not this list or no service: the bar is disabled and zeroed, the times read "0:00",
			// the title shows no_track, blinking stops and rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Makes the activity's list the manager's current playlist, then sends SAVE with the shared
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.action.SAVE",
			null, this, Audio448363_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio448363_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking()
	{
		// Forces the time visible after stopping, so a stop during the hidden half of a blink
		// leaves it showing. It does nothing while the time view is unknown.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's context menu. The group id names the action and the item id carries the row
	 * position, and onContextItemSelected reads them the same way. Here group 6 is track info, 1
	 * ringtone (phone-capable devices only), 2 notification sound, 3 alarm and 4 share, each one
	 * gated by its enabled flag.
	 */
	@Override
	public void onCreateItemContextMenu(
		ContextMenu menu,
		int position
	)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6,
					position,
					0,
					R.string.audio_context_menu_track_info
				);
			}
			else
			{
				// A null item still gets a menu, with the generic title and without the track info
				// entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneCapable())
				menu.add(1,
					position,
					0,
					R.string.audio_context_menu_ringtone
				);
			if (notificationMenuEnabled)
				menu.add(2,
					position,
					0,
					R.string.audio_context_menu_notification_sound
				);
			if (alarmMenuEnabled)
				menu.add(3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			if (shareMenuEnabled)
				menu.add(4,
					position,
					0,
					R.string.audio_context_menu_share
				);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio448363_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	)
	{
		// Coming back from the write-settings screen, the pending ringtone action is retried if
		// writing is now allowed. Otherwise the pending action is dropped. super always runs.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setRingtoneOrSound(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {super.onBackPressed();}

	/**
	 * Handles the control bar. Play, pause and stop talk to the service when it is known. Previous
	 * and next go to the service only when it plays this list, and otherwise move the local
	 * cursor. The shuffle button toggles the mode. The repeat button cycles OFF to ONE_TRACK to
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				Intent playIntent;

				if (audioService != null)
				{
					// Play always hands this activity's list to the service first, so pressing
					// play switches the service over from any other list; the index is the current
					// one, or 0 with no list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass()
					);
					playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE",
						0
					);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				Intent pauseIntent;

				if (audioService != null)
				{
					pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()
					);
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				Intent stopIntent;

				if (audioService != null)
				{
					stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()
					);
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()
					);
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// Without the service on this list, only the highlighted row moves; nothing
					// plays.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()
					);
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						break;
					default:
						break;
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// An item id of -1 carries no row position, so it goes to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		switch (group)
		{
			case 1: // ringtone
				if (ringtoneMenuEnabled)
				{
					// The ringtone, notification and alarm paths all follow this order: the
					// write-settings grant first, then storage permission inside
					// setRingtoneOrSound, and then the actual change.
					if (canWriteSettings())
					{
						setRingtoneOrSound(REQUEST_RINGTONE_PERMISSION,
							itemId
						);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION,
							itemId
						);
					}
				}
				return true;
			case 2: // Notification
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(REQUEST_NOTIFICATION_PERMISSION,
							itemId
						);
					}
					else
					{
						requestWriteSettingsPermission(
							REQUEST_NOTIFICATION_PERMISSION,
							itemId
						);
					}
				}
				return true;
			case 3: // Alarm
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(REQUEST_ALARM_PERMISSION,
							itemId
						);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION,
							itemId
						);
					}
				}
				return true;
			case 4: // Share
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// If the built text were empty, the app name would be used instead, so
							// the shared text is never blank.
							String textToSend = buildNowPlayingText(audioItem);

							if (textToSend.length() == 0)
							{
								String appName = AppInfo.getName(this, appNameResId);
								textToSend = getString(R.string.listening_to, appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;

			case 6: // Track Info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// The item is recorded before the progress dialog shows, because
						// onPrepareDialog reads pendingTrackItem to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				return true;

			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from RequestCodes.next(). Android
						// treats PendingIntents with equal intents and equal codes as one, so
						// shared codes would overwrite each other.
						int requestCode = RequestCodes.next();

						// pending intent that starts playback once the download finishes
						Playlist plist = playlist;
						String title = audioItem.title;

						// This intent runs after the download finishes. It names the track index,
						// the playlist id, the manager's action prefix and the title, and it
						// carries a PendingIntent that reloads the stored playlist.
						Intent playIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.PLAY",
							null, this, AudioService.class
						);
						playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
						if (plist != null)
						{
							playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_ID", plist.id);
						}

						playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_MANAGER_PREFIX",
							Audio448363_PlaylistManager.getActionPrefix()
						);
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TITLE", title);
						}

						Intent loadIntent =
							Audio448363_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
						);

						PendingIntent playPendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							// If the cache service is bound, the download is queued directly with
							// the play PendingIntent. Otherwise the service is started with a
							// DOWNLOAD intent that asks for auto-play with the same PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent =
									new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class
									);
								downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG
						).show();
						return true;
					}
				}
				return true;

			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A plain download without auto-play. The bound service is called directly
						// when there is one, and otherwise it is started with an intent.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent downloadIntent =
								new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class
								);
							downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15: // Play
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // Pause
				// Pause and stop apply only when the service plays this list and the chosen row is
				// its current track, so a menu on another row cannot pause the playing track.
				if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)
					)
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent =
						new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()
						);
					startService(pauseIntent);
				}
				return true;

			case 17: // Stop
				if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)
					)
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()
						);
					startService(stopIntent);
				}
				return true;

			case 18: // Rewind
			{
				if (audioService != null
					&& playlist != null)
				{
					boolean needsRefresh = false;

					// For the current track the player seeks to 0 and the cached progress is
					// reset. For any other track only the cache service's stored progress is
					// reset, which needs the bound cache service. Rows redraw only if something
					// changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						needsRefresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							needsRefresh = true;
						}
					}

					if (needsRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;

			case 19: // Delete from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletes the cached file through the bound service, or otherwise by
						// starting the service with a DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent deleteIntent =
								new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class
								);
							deleteIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters here. The control stub is inflated before any control is looked up,
		// saved state is restored before the playlist source is chosen, and the theme is applied
		// last, once all controls exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448363_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it with an id from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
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

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getNameResId(this);

		// The field gets the saved dialog flag, while the local flag is also set when a fetch was
		// pending. Only when both are false does the load allow a day-old list.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(TAG_LAST_BAD_7_HTML);

			pendingTrackItem = savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
			// The title comes back before the service connects, so a restored status shows at
			// once.
			if (statusText != null)
				setTrackTitleText(statusText);

			progressWhenReady = savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already loading, an expandable playlist is loaded from its file
		// and a plain one is built from resources and shown right away. If a load is in progress,
		// for example after rotation, its broadcast will deliver the list.
		if (!Audio448363_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448363_track_types, R.array.Audio448363_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_NAME;
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
					R.array.Audio448363_track_files,
					R.array.Audio448363_track_titles,
					R.array.Audio448363_track_descriptions,
					R.array.Audio448363_track_types
				);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();

				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Both flags are recomputed only when there is no saved state; otherwise the
				// values restored above are kept.
				needRefreshAction =
					playlistExpandable = Playlist.isExpandable(this, R.array.Audio448363_track_types, R.array.Audio448363_track_files);
			}

			// An expand still running from before recreation gets its spinner back.
			if (Audio448363_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes the tint come from the toolbar theme; onToolbarSwatchReady may apply a real
		// colour later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// The progress dialog only shows a message. Cancelling it cancels the running task and
			// clears the pending item, so a late result is dropped. Without a task, cancel does
			// nothing more.
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
					getString(R.string.getting_track_info)
				);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					}
				);
				dialog = progressDialog;
				break;

			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null
				);

				android.support.v7.app.AlertDialog.Builder alertBuilder =
					new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Both OK and cancel clear the flag, so a closed dialog is not
									// reopened after recreation.
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						);
				dialog = alertBuilder.create();
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is forced into the action bar. Refresh stays only for expandable lists, and a
		// spinner requested before the menu existed is applied now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass gets the inflater and menu with a false flag and supplies the return
		// value.
		return super.onCreateOptionsMenu(inflater,
			menu,
			false
		);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info task and drops the item and the service reference before the
		// superclass tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false, so the superclass also sees them. Repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String textToSend = "";

				// Share text from the service: its now-playing text unless that is no_track, plus
				// the uri for a remote item, as in "…text… " followed by the uri. Without a
				// prepared service, the local current item's text is used.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						textToSend = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (textToSend.length() > 0)
							textToSend += " ";
						textToSend += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						textToSend = buildNowPlayingText(audioItem);
					}
				}

				// Falls back to the app name, so the share intent always carries text.
				if (textToSend.length() == 0)
				{
					String appName = AppInfo.getName(this, appNameResId);
					textToSend = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);

				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()
					);
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					null
				);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					null
				);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						null
					);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null
					);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null
					);
					handled = true;
				}
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
		{
			return true;
		}

		return false;
	}

	@Override
	protected void onPause()
	{
		// The scroll position and player state are saved on every pause, not only at stop.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog
	)
	{
		super.onPrepareDialog(id,
			dialog
		);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each optional block below follows one rule: heading, divider and text are all
				// visible with the value set, or all gone. That way an empty field leaves no blank
				// section.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(R.string.track_has_no_title);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the text is laid out; scrolling
							// earlier could clamp the restored offset.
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
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Starts the fetch for the item chosen from the context menu. A live stream gets a
				// page fetch, unless that uri failed last time, in which case empty metadata is
				// shown. An asset gets an AssetInfoTask on its file descriptor, and any other uri
				// a RemoteInfoLoader. Each task reports to a TrackInfoTaskListener bound to the
				// item.
				final AudioItem item = pendingTrackItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackItem = item;
							TrackInfoTaskListener listener = new TrackInfoTaskListener(item);
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							StreamMetadata metadata = StreamMetadata.empty();
							showTrackInfo(item, metadata);
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoTaskListener listener = new TrackInfoTaskListener(item);

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							String assetFilename;
							try
							{
								String filename = item.uri;
								// A list loaded again after a rotation may not have arrived yet;
								// the manager's list has the same folder.
								Playlist owner = playlist != null ? playlist : Audio448363_PlaylistManager.getCurrentPlaylist();
								// The asset path joins folder and name: folder "tracks" with uri
								// "a.mp3" gives "tracks/a.mp3", and an empty or missing folder
								// gives "a.mp3".
								String assetPath = owner != null ? owner.folder : null;
								if (assetPath == null || "".equals(assetPath))
								{
									assetFilename = filename;
								}
								else
								{
									StringBuilder builder = new StringBuilder();
									builder.append(assetPath)
										.append("/")
										.append(filename);
									assetFilename = builder.toString();
								}

								task.execute(getAssets().openFd(assetFilename));
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// the info dialog opens with empty metadata instead of leaving the
								// progress dialog up.
								ex.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoLoader loader = new RemoteInfoLoader(listener);
							trackInfoTask = loader;
							loader.execute(item.uri);
						}
					}
				}
				else
				{
					// No pending item, for example after it was cleared, so the progress dialog is
					// simply removed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result;

		// Checks the submenu entry that matches the stored mode each time the menu opens; any
		// repeat mode other than the two named ones maps to "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu;
		if (shuffleItem != null)
		{
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int checkedId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(checkedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu;
		if (repeatItem != null)
		{
			repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				int checkedId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
				}
				MenuItem item = repeatMenu.findItem(checkedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
			{
				// Only the first result is checked, since each request asks for one permission. A
				// denial does nothing, and the pending fields are cleared for every code,
				// including codes passed on to the superclass.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneWithCheck(pendingPosition,
						RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneWithCheck(pendingPosition,
						RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			}
			case REQUEST_ALARM_PERMISSION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneWithCheck(pendingPosition,
						RingtoneManager.TYPE_ALARM
					);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults
				);
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on return. An EXPANDED status starts a new expand,
		// and a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio448363_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(TAG_GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(TAG_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY =
					scrollView.getScrollY();
				outState.putInt(TAG_TRACK_INFO_SCROLL_Y,
					trackInfoScrollY
				);
			}
		}
		outState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TAG_TRACK_INFO_ARTIST,
			trackInfoArtist
		);
		outState.putString(TAG_TRACK_INFO_YEAR,
			trackInfoYear
		);
		outState.putString(TAG_TRACK_INFO_SHOUTCAST,
			trackInfoShoutcast
		);
		outState.putString(TAG_TRACK_INFO_DESCRIPTION,
			trackInfoDescription
		);

		outState.putBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY,
			progressWhenReady
		);
		outState.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(TAG_STATUS_TEXT, statusText);

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind uses a START intent, and bindRequested blocks a second bind before the
		// connection arrives. The three receivers are registered only if not already present, and
		// each is paired with an unregister in onStop.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.START",
				null, this, AudioService.class
			);
			startIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE",
				0
			);
			bindService(startIntent,
				playerConnection,
				Context.BIND_AUTO_CREATE
			);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls at once, before any broadcast or connection arrives.
		updateServiceState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless a save is already running.
		if (playlistExpandable && !Audio448363_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding whenever a bind was requested also covers a bind that never connected; both
		// flags are reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped here and looked up again after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarColor)
	{
		// A primary colour of -1 leaves the control bar background unchanged. The second colour is
		// always passed on, and -1 there makes applyToolbarTheme use the theme colour.
		if (toolbarPrimaryColor != -1)
		{
			this.toolbarColor = toolbarPrimaryColor;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's records for every track with the files on disk and with the
	 * player's state. activity must be set before execute, since doInBackground reads everything
	 * through it. Each loop checks isCancelled, so a cancel from onStop ends it early.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio448363 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist plist = activity.playlist;
			if (plist != null && activity.audioCacheService != null)
			{
				// retain says whether cached files may be kept, and resumeDownloads whether queued
				// downloads may restart.
				boolean retain = CachePolicy.isCacheAvailable();
				boolean resumeDownloads = CachePolicy.isAutoDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean currentPlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// On another list, the track check compares against AudioItem.empty() instead
					// of the service's current item.
					AudioItem selectedItem = currentPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item == null) continue;

						String key = item.uri;
						boolean isSelectedItem = item.isSameTrack(selectedItem);

						if (activity.audioCacheService.isRegistered(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

							// A cached flag is cleared when files are not kept or the file is
							// gone. A DOWNLOADED item without the flag is flagged when its file is
							// there and reset to NONE otherwise.
							if (cacheItem.cached)
							{
								if (!(retain && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemFlag(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (retain && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(key, true);
								}
								else
								{
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued downloads restart only if allowed and the item is
							// downloadable and not live. A PLAYING or STREAMING mark on any track
							// other than the service's current one is reset to STOPPED.
							if (resumeDownloads && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!currentPlaylist || !isSelectedItem))
							{
								activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The selected track takes its state from the service: STREAMING or
						// PLAYING while playing, and PAUSED while paused. In any other state its
						// record is left unchanged.
						if (currentPlaylist && isSelectedItem)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemState(key, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the player only file checks run. A record is left unchanged when its
					// cached file is present, or when it is uncached and not DOWNLOADED.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null) continue;
						String key = item.uri;

						if (activity.audioCacheService.isRegistered(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

							if (cacheItem.cached)
							{
								if (retain && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setItemFlag(key, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (retain && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(key, true);
								}
								else
								{
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Rows are redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed &&
				activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent
		)
		{
			// Every action is ignored unless the service is on this activity's list, so broadcasts
			// about another list never touch these controls.
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED".equals(action))
				{
					String state =
						intent.getStringExtra("com.mivorio.dev633959.app874269.extra.STATE");
					intent.getIntExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE",
						0
					);

					// State names map to PlaybackState constants. Preparing shows the new title
					// and a zero position, Paused starts blinking, Playing refreshes everything
					// through updateServiceState, and Stopped zeroes the controls.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;

						case Playing:
							updateServiceState();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Stopped:
							if (seekBar == null)
							{
								seekBar =
									findViewById(R.id.seekbar);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							stopBlinking();
							// On stop the title is blanked, except when it already shows no_track.
							if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;

						default:
							break;
					}

					// Rows are redrawn after every state change so the playing row's look follows
					// the state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition =
							intent.getIntExtra("com.mivorio.dev633959.app874269.extra.SEEK_POSITION",
								0
							);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
				{
					String status =
						intent.getStringExtra("com.mivorio.dev633959.app874269.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes no_track. A text that arrives while
					// stopped is blanked unless no_track is showing, so a stopped player does not
					// show a stale title.
					if (status == null || status.length() == 0)
					{
						status = getString(R.string.no_track);
					}
					else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						status = "";
					}

					setTrackTitleText(status);
				}
				else if ("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED"
					.equals(action))
				{

				}
				else if ("com.mivorio.dev633959.app874269.broadcast.ERROR"
					.equals(action))
				{
					final String message =
						intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");

					// The error message replaces the title and stays until a state change or new
					// text rewrites it.
					if (message != null)
					{
						setTrackTitleText(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist plist;

			if ("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Decided before playlist is replaced, because it compares the service's list with
				// the old one. The stored modes then override those in the loaded list.
				boolean needsService =
					audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				plist = Audio448363_PlaylistManager.getCurrentPlaylist();

				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// replacePlaylist keeps the service's place when it holds this playlist. The
					// list is then shown, the indicators redrawn and the list saved again. When
					// the service had no list or the old one, it gets the new list directly.
					replacePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					if (needsService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateServiceState();

					// A paused service on this list starts the blink again, just as on connection.
					if (audioService != null
						&& isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Nothing was stored or it was too old, so the list is built by expanding the
				// resources.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same handover as after a load, except the manager saves the list itself, and the
				// spinner is hidden even when no list came back.
				boolean needsService =
					audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				plist = Audio448363_PlaylistManager.getCurrentPlaylist();

				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					replacePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (needsService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateServiceState();
				}

				hideRefreshSpinner();
			}
			else if (!"com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev633959.app874269.Audio448363.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// Only the ERROR broadcast reaches this branch. Its status name is parsed, and
				// only ERROR_EXPANDING changes the UI by hiding the spinner.
				String status =
					intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus playlistStatus =
						PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET"
				.equals(action))
			{
				"com.mivorio.dev633959.app874269.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	final class TrackInfoTaskListener
		implements HtmlFetchTask.ResultListener, TrackInfoListener
	{
		/**
		 * The item this listener was created for; onResult compares it to the pending item to drop
		 * results that are no longer wanted.
		 */
		private AudioItem item;

		public TrackInfoTaskListener(AudioItem item)
		{
			this.item = item;
		}

		/**
		 * Clears the pending state and removes the progress dialog on the UI thread.
		 */
		public void cancelled()
		{
			trackInfoTask = null;
			pendingTrackItem = null;

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}

		@Override
		public void onError(String url, int code)
		{
			// Records the failing url, so the next request for that uri skips the fetch and shows
			// empty metadata.
			lastBadHtml = url;
			trackInfoTask = null;
			pendingTrackItem = null;

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}

		@Override
		public void onResult(final StreamMetadata metadata)
		{
			// Any real metadata clears the failure record, so that stream is fetched again next
			// time.
			if (metadata != null && metadata != StreamMetadata.empty())
				lastBadHtml = null;

			AudioItem savedItem = item;
			// A result is shown only if its item is still pending. After a cancel or a newer
			// request, it is dropped.
			if (savedItem != null && savedItem.equals(pendingTrackItem))
			{
				showTrackInfo(item, metadata);
			}

			pendingTrackItem = null;
		}

		/**
		 * Tags are not shown here: the track info opens with the empty metadata, as for a stream
		 * with no status.
		 */
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			onResult(StreamMetadata.empty());
		}
	}
}
