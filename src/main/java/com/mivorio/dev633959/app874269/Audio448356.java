/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls, and drives
 * a bound AudioService by sending it play, pause, stop, previous and next intents. onStart binds
 * the service and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so service and playlist events update the screen only between
 * those two calls. The list is built straight from resource arrays, or, when expandable, comes
 * from Audio448356_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the `playlist`
 * field and pass it to the service through syncServicePlaylist. Shuffle and repeat modes live in a
 * named preferences file and are copied onto both the activity's and the service's playlists. Each
 * row's context menu can set the track as a ringtone, notification or alarm sound after permission
 * checks, share it, show a track info dialog, or manage cached downloads.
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
import android.support.v4.view.MenuItemCompat;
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
 * Receives clicks from its own control buttons, and row clicks and row context menus from
 * PlaylistAdapter. PlaylistAdapter passes the row's playlist index to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio448356 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set when the refresh spinner is requested before the options menu has created
	 * refreshMenuItem. onCreateOptionsMenu starts the spinner later, and the flag is saved in the
	 * instance state so a recreated activity still shows it.
	 */
	private boolean progressWhenReady;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle. It is kept even while titleView is null, so it can be
	 * saved, restored, and compared with the no_track string by the receivers.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The list the adapter shows. It can differ from the service's playlist while another list is
	 * playing, and isPlayingThisPlaylist compares the two before any control acts on the service.
	 */
	private Playlist playlist;
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * -1 means not looked up yet; onCreate fills it once, and sharing falls back to the app name
	 * it resolves to.
	 */
	int appNameResId = -1;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it
	 * is set, and it is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, track 0 is played the first time either onServiceConnected or refreshList finds
	 * the service ready; whichever runs first clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in the next onPause.
	 */
	private boolean retainingConfig;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private AudioCacheManager pendingSession;
	/**
	 * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission flow
	 * is running, and doubles as the permission request code; -1 when idle.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist row waiting for a sound to be set once permissions arrive; -1 when idle, and always
	 * reset together with permissionRequestCode.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int controlsBackgroundColor;

	// Colors
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	// In case we need to disable a particular context menu
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Null until the menu is created, and also when the refresh item was removed; the spinner
	 * methods test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Saved in the instance state; it decides whether onRestart reloads the list and whether
	 * onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used once
	 * and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the two playlists when the service binds. If the service already holds a
	 * non-empty list that is the same playlist, that object replaces ours. An empty or missing
	 * service list is replaced by ours. A different playlist that is playing is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// serviceRef may hand back null, so every later step here tests audioService before
			// using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so the controls first reflect whatever the
			// service is doing right now.
			updateServiceState();
			// A paused track of this playlist starts the time readout blinking straight away,
			// without waiting for a state broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use AudioService's playlist
						playlist = servicePlaylist;
						// The resume point and auto-play flag are reset before the lists are
						// joined, so adopting the service's list does not ask it to resume or
						// advance on its own.
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						// The adapter is switched to the service's object, so row drawing and the
						// service read one shared current index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Keep app's playlist while another playlist is playing
				}
				else {
					// Nothing playing
					audioService.setPlaylist(playlist);
					// An idle service takes our list with no resume point and auto-play off;
					// playback starts only through playTrack below or a user action.
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over autoPlayFirst. Both
				// are cleared so refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					// playTrack needs audioService, which is why the auto-play request waits for
					// this callback when refreshList ran before binding.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Runs last because the playlist object, and with it the fallback for the modes, may
			// just have been replaced.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service. While it is bound, audioCacheService is used for downloads,
	 * deletes and progress resets; without it those actions fall back to intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at its working file and asks it to load this activity's
			// saved cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio448356_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A pending session has no meaning without the cache service, so it is dropped on
			// disconnect.
			pendingSession = null;
		}
	};

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice while a connection is
	 * pending and onStop still unbinds it.
	 */
	private boolean bindingStarted = false;

	/**
	 * Created on the main thread, so task callbacks can post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and the current time once per second. It reposts itself through
	 * seekBar.postDelayed only while the service reports isPlaying, so the loop stops one tick
	 * after playback stops, and updateServiceState or a Playing broadcast starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// -1 means the service has no position; the time then reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView == null) {
				return;
			}
			// Tick of the blink timer: each run applies blinkVisible and then flips it, so the
			// time text alternates between shown and hidden.
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped after the visibility is applied, so each tick alternates between shown and
			// hidden. stopBlinking restores VISIBLE when blinking ends.
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Rotation of the default display when onCreate ran; -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The activities that count as parents come from a resource array, not from the manifest.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded again into the same contentAdLayout that onCreate filled.
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the controls and the list, restores saved dialog and refresh state, then either
	 * starts an asynchronous playlist load or builds the list at once from resources. Binding to
	 * the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448356_activity_title);

		// NO_ID keeps the id that the inflated root has in its own layout, instead of giving it a
		// new one.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other buttons only need this activity as listener.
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
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: it is used without a null check, and later code
		// assumes recyclerView is set.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		boolean wasShowingTrack;
		// Restores everything onSaveInstanceState wrote. The keys must match that method exactly,
		// including "LastBad7Html".
		if (savedInstanceState != null) {
			wasShowingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrack;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info lookup that was still running also counts as showing track info, so the
			// playlist load below gets a max age of 0.
			if (pendingItem != null) {
				wasShowingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved title; without this the control bar would show the layout's
			// default text until the service reports again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			wasShowingTrack = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the playlist manager is idle, an expandable list is loaded from its saved JSON with
		// a max age of one day. The max age is 0 when a track info dialog was open or pending. A
		// plain list is built here from four parallel resource arrays.
		if (!Audio448356_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448356_track_types, R.array.Audio448356_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long ageMilli = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || wasShowingTrack) {
					ageMilli = 0L;
				}
				startPlaylistLoad(ageMilli);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio448356/playlist_874269_633959_448356";
				Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio448356_track_files,
						R.array.Audio448356_track_titles,
						R.array.Audio448356_track_descriptions,
						R.array.Audio448356_track_types);
				// The modes come from preferences, and the class name is used as the playlist id
				// that the service, intents and saved files carry.
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.id = getClass().getName();
				playlist = resources.build();

				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start computes the expandable flags itself, but a
			// recreated activity keeps the saved values.
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio448356_track_types, R.array.Audio448356_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Audio448356_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}

		// Volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
		// may later call it again with a real colour.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer comes back as
	 * PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or as PLAYLIST_NOT_LOADED, which calls
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long ageMilli)
	{
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.action.LOAD", null,
				this, Audio448356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448356_playlist.json");
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilli);
		startService(intent);
	}

	/**
	 * Stores a playlist holding only a name, modes and id as the manager's current playlist. The
	 * intent then carries the resource ids of the file, title, description and type arrays for the
	 * manager to fill it. SAVE_AFTER_EXPANDING makes the manager write the file, which is why the
	 * EXPANDED branch of the receiver does not call savePlaylist.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio448356_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio448356/playlist_874269_633959_448356";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio448356_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448356_track_files);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448356_track_titles);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448356_track_descriptions);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448356_track_types);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448356_playlist.json");
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
		// it.
		showRefreshAnimation();
	}

	/**
	 * Managed dialogs: ids 2 and 3 are built here once, and the activity reshows them after
	 * recreation. Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored
	 * from the saved state.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
			// reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog builds a fresh one instead of reusing this instance.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Colour -1 means take the toolbar theme's text colour; if the theme has no toolbar attribute,
	 * accentColor keeps its previous value. The secondary colour is derived from the accent when a
	 * toolbar theme exists, and otherwise equals it. Controls and times use the accent; the
	 * shuffle and repeat indicators use the secondary colour until update*Indicator recolours an
	 * active mode.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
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
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Root of the track info dialog's layout; null until onCreateDialog has built that dialog.
	 */
	private View trackInfoView;
	/**
	 * Managed dialog id for the track info dialog; DIALOG_GETTING_TRACK_INFO is 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Scroll offset of the description, saved while the dialog shows and applied by
	 * onPrepareDialog; 0 whenever a new dialog opens.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content; they are saved and restored so a recreated
	 * dialog shows the same text without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is open; onPrepareDialog does nothing for that dialog when
	 * it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * With real metadata, the title gets the current song after a blank line: item "Radio X" with
	 * song "Tune" becomes "Radio X", two line separators, then "Tune". The station text is five
	 * lines: status, current and unique listeners, peak, maximum and bitrate. Without metadata,
	 * both the song and the station text are left out. Artist, album and year are always blanked,
	 * so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata md)
	{
		String shoutcast;
		// The empty marker is compared by reference, so only the object that
		// StreamMetadata.empty() returns counts as no metadata.
		if (md != null && md != StreamMetadata.empty()) {
			final String newline = System.getProperty("line.separator");
			trackInfoTitle = md.getSongTitle().length() > 0 ? item.title + newline + newline + md.getSongTitle() : item.title;
			StringBuilder text = new StringBuilder();
			// Any nonzero status selects the online string.
			if (md.status != 0) {
				text.append(getString(R.string.metadata_status_online));
			}
			else {
				text.append(getString(R.string.metadata_status_offline));
			}
			text.append(newline);
			text.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(md.currentListeners), Integer.valueOf(md.uniqueListeners)));
			text.append(newline);
			text.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(md.peakListeners)));
			text.append(newline);
			text.append(getString(R.string.metadata_max_listeners, Integer.valueOf(md.maxListeners)));
			text.append(newline);
			text.append(getString(R.string.metadata_bitrate, Integer.valueOf(md.bitrate)));
			shoutcast = text.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a lookup task's callback, so the dialog swap is posted to the main thread
	 * handler. The pending task and item are cleared first, so a later cancel of the progress
	 * dialog finds nothing to cancel.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata md)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				fillTrackInfo(item, md);
				// A newly shown dialog always starts at the top; only a recreated dialog uses a
				// saved offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewUrl(item.uri);
			}
		});
	}

	/**
	 * The scroll offset is read from the dialog only while it is showing; otherwise the key is
	 * left out and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	protected void onPause()
	{
		super.onPause();
		// The list position and current track are written on every pause, so refreshList can
		// scroll back to them later.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stops any track info lookup and drops the item and the service reference, so nothing left
	 * over points back into the finished activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Runs each time a managed dialog is shown, including after recreation. The title falls back
	 * to track_has_no_title. Each optional section (artist, album, year, station, description) is
	 * shown only when its text is non-empty, with its heading, separator line and text switched
	 * together.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView text = trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text.setText(trackInfoTitle);
				}
				else {
					text.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// The scroll is posted because the ScrollView has no laid-out content yet when
					// the text has just been set.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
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
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For the progress dialog, pendingItem names the row being looked up. It is null when
			// the dialog is recreated after the lookup finished or was cancelled, and the dialog
			// is then removed in a post after this call returns.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			// Live streams fetch station metadata from the stream URL. A URL whose last fetch
			// failed is stored in lastBadHtml, and the next request for that URL skips the fetch
			// and opens the dialog with empty metadata at once.
			if (item.type.isLiveStream()) {
				if (isNewUrl(item.uri)) {
					pendingItem = item;
					HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
					{
						@Override
						public void onResult(StreamMetadata md)
						{
							showTrackInfoDialog(item, md);
						}

						@Override
						public void onError(String url, int code)
						{
							lastBadHtml = url;
						}
					};
					HtmlFetchTask task = new HtmlFetchTask(listener);
					pendingTask = task;
					task.execute(new String[] { item.uri });
				}
				else {
					showTrackInfoDialog(item, StreamMetadata.empty());
				}
				return;
			}

			// Non-stream items: onTrackInfo opens the dialog with empty metadata, so its title and
			// description come from the AudioItem itself.
			pendingItem = item;
			TrackInfoListener listener = new TrackInfoListener()
			{
				@Override
				public void onTrackInfo(TrackInfo info)
				{
					showTrackInfoDialog(item, StreamMetadata.empty());
				}
			};

			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				pendingTask = task;
				try {
					String fileName = item.uri;
					// An asset path is prefixed with the playlist folder when one is set; uri
					// "a.mp3" in folder "audio" opens "audio/a.mp3".
					String folder = playlist.folder;
					if (folder != null && !"".equals(folder)) {
						fileName = folder + "/" + fileName;
					}
					task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
				}
				catch (IOException e) {
					e.printStackTrace();
					// Couldn't get track info
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				return;
			}

			// Remote files are looked up by URI in the background, and the result arrives through
			// the same listener.
			RemoteInfoLoader task = new RemoteInfoLoader(listener);
			pendingTask = task;
			task.execute(new String[] { item.uri });
		}
	}

	/**
	 * Checks the submenu entry that matches the stored modes each time the menu is shown, so it
	 * agrees with changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem pick = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (pick != null) {
					pick.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat OFF, and any mode not listed below, checks the off entry.
				int pickId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					pickId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					pickId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem pick = submenu.findItem(pickId);
				if (pick != null) {
					pick.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned as an action with its own icon, or removed entirely when share
		// actions are turned off.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// existed is started here through progressWhenReady.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * If the menu item is not there yet, the request is remembered in progressWhenReady. Example:
	 * onCreate calls expandPlaylist before the menu is built, so progressWhenReady becomes true
	 * and onCreateOptionsMenu calls this again once refreshMenuItem is set.
	 */
	private void showRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears progressWhenReady even when there is no menu item, so a spinner that was only
	 * requested does not appear later.
	 */
	private void hideRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * The shuffle entries return unhandled on purpose, so the superclass also sees them after the
	 * mode has changed. The repeat entries are unhandled only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so refreshList can restore the scroll
			// after the new list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;

		// The share text prefers the service's now-playing text, ignoring the no_track string,
		// plus the URI when the current item is remote. Without a prepared service it uses our
		// playlist's current item, and if nothing came out it uses the app name. Example:
		// now-playing "Song" on a remote item gives listening_to("Song") followed by a space and
		// the item's uri.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		}

		default:
			handled = false;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Puts album, artist and year, whichever exist and in that order, in parentheses after the
	 * title. Example: title "Song", album "Best", no artist, year "1999" gives "Song (Best,
	 * 1999)". Remote items add a space and the URI; an untitled item uses its URI alone. A null
	 * item passes an empty string to listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				listeningTo = title;
				if (item.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Our list is shuffled first. The service's list is reshuffled only when its order differs
	 * from ours, so when both are one object it is not shuffled twice. The mode is committed
	 * synchronously under PLAYLIST_MODE, and a toast appears only when a message is given; the
	 * menu path passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if ((playlist != null)) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = (playlist == null || !servicePlaylist.hasSameOrder(playlist));
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so quick taps on the indicators replace the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * SEQUENTIAL resets the plain icon in the secondary colour; SHUFFLE keeps the icon and uses
	 * the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same steps as for shuffle, applied to the service, our playlist, the indicator and the
	 * REPEAT_MODE preference, without any shuffling.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. Both active modes end with the accent colour and
	 * OFF with the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes fresh from preferences, so the indicators follow the stored values and not
	 * a possibly replaced playlist.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Preferences win, with OFF as the default. Enum valueOf throws IllegalArgumentException if
	 * the stored name is not a constant. The playlist, then the service, then OFF are used only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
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

	/**
	 * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as default, then
	 * the playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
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

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio448356_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 leaves the control bar as it is; the text colour goes to
	 * applyThemeColors, where -1 again means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color)
	{
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(color);
	}

	/**
	 * For expandable lists, returning to the activity checks the manager's state: an EXPANDED list
	 * is expanded again, and a SAVED one is reloaded if its file is older than one day. Other
	 * states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();

			// Check for refresh possibility
			PlaylistStatus playlistStatus = Audio448356_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a preference changed in another screen takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service to get current state
		if (!serviceBound && !bindingStarted) {
			// The same intent both creates the service and binds it; the connection callback fills
			// audioService.
			bindingStarted = true;
			Intent intent = new Intent("com.mivorio.dev633959.app874269.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so start and stop stay paired.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev633959.app874269.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses whatever service reference is already held; a new binding updates the screen again
		// in onServiceConnected.
		updateServiceState();
	}

	/**
	 * Looks up the seek bar again every time because onStop nulls it. When the service plays this
	 * playlist, the bar's max is the duration, the position and both times come from the service,
	 * and the one-second loop starts while playing. Otherwise everything is reset to 0:00 and
	 * no_track, and blinking stops.
	 */
	private void updateServiceState()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				boolean hasCurrent = audioService.isPrepared();
				if (hasCurrent) {
					int total = audioService.getDuration();
					seekBar.setMax(total);

					// The service's title is used only when there is no title yet or the title is
					// the no_track placeholder, so a more specific status such as an error message
					// is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Update title just in case we didn't have one before
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String timeValue = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeValue = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeValue);
					timeValue = "0:00";
					total = audioService.getDuration();
					// A duration of -1 shows the total as 0:00.
					if (total != -1) {
						timeValue = TimeFormatter.format(total);
					}
					setTotalTime(timeValue);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Dragging moves playback only while the service still plays this playlist; the
				// time label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar arg0, int progressValue, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							// Only seek if it is the same playlist
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progressValue);
							}
							setCurrentTime(TimeFormatter.format(progressValue));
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * False when either side is missing, so callers may use audioService after a true result.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives until the view is
	 * found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String value)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTime(String value)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Finds the seek bar if onStop had cleared it, then shows position 0 and 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Started for the Paused state; stopBlinking also sets the time visible again.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs currentTimeView to restore visibility, so it returns early when the view was never
	 * looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private static String getEventAction()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Play hands our playlist to the service and starts our current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move our own current index, without starting playback. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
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

			default:
				break;
			}
		}
	}

	/**
	 * The pause button shows only while playing and the service plays this playlist. Example: with
	 * another list playing, this screen still shows play, and tapping it hands our list to the
	 * service.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding, which would write
	 * the same file. bindingStarted also counts as bound, because bindService was already called.
	 * The views are cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio448356_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from service
		if (serviceBound || bindingStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAnimation();
	}

	/**
	 * The intent carries only the file name; the playlist itself goes to the manager through its
	 * static current slot, which must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.action.SAVE", null,
				this, Audio448356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448356_playlist.json");
		Audio448356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Last stream URL whose metadata fetch failed. It is volatile because the fetch task's error
	 * callback writes it and the main thread reads it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Row whose info is being looked up; saved as a Parcelable so a recreated activity can resume
	 * the lookup.
	 */
	AudioItem pendingItem;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * False for null and for the last failed URL; any other URL, including one that succeeded
	 * before, is fetched again.
	 */
	private boolean isNewUrl(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Drops every broadcast while the service plays a different playlist, so another list's events
	 * never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.STATE");
				intent.getIntExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name: valueOf throws on null or an
				// unknown value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
				// Preparing already shows the pause button, and it resets the bar to 0 because the
				// new track has no position yet.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Stopped blanks the title unless it already shows no_track, so the placeholder
				// stays.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing runs the full refresh, which also restarts the one-second progress loop.
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change, including states the switch ignores.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is read as 0.
					int position = intent.getIntExtra("com.mivorio.dev633959.app874269.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A late update after a stop blanks the title unless
				// it already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Stopped but we still get an update
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev633959.app874269.broadcast.ERROR".equals(action)) {
				// The error message takes the title's place until the next update; a missing
				// message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The item id carries the playlist row index and the group id chooses the action. Groups 1 to
	 * 3 set a sound: with settings write access they go on to the storage permission check,
	 * otherwise to the settings screen first. An id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;

		// The share text comes from buildNowPlayingText. An invalid row gives a toast instead of
		// starting the share.
		case 4: {
			Intent intent = null;
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(index);
					if (contextItem != null) {
						String title = buildNowPlayingText(contextItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}

		// Opens the progress dialog; onPrepareDialog starts the lookup for pendingItem.
		case 6:
			if (playlist != null) {
				AudioItem contextItem = playlist.getItem(index);
				if (contextItem != null) {
					contextItem.type.isLiveStream();
					pendingItem = contextItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Cache-and-play builds a PendingIntent that plays this row, tagged with the playlist id,
		// the manager's action prefix, the title, and a second PendingIntent that reloads the
		// playlist file. RequestCodes.next gives each PendingIntent its own request code, so two
		// intents differing only in extras are not merged into one.
		case 11: {
			// Cache for playing
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				// Not downloadable
				break;
			}
			int requestCode = RequestCodes.next();
			Playlist asPlaylist = playlist;
			String trackTitle = audioItem.title;
			Intent playIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
			if (asPlaylist != null) {
				playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_ID", asPlaylist.id);
			}
			playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_MANAGER_PREFIX", Audio448356_PlaylistManager.getActionPrefix());
			if (trackTitle != null && !trackTitle.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev633959.app874269.extra.TITLE", trackTitle);
			}
			Intent loadIntent = Audio448356_PlaylistManager.createLoadIntent(this, "Audio448356_playlist.json");
			playIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (pending == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			// A bound cache service takes the download directly; otherwise a DOWNLOAD intent
			// started through the application context carries the same auto-play PendingIntent.
			if (audioCacheService != null) {
				audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
			}
			else {
				Intent downloadIntent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT", pending);
				startService(downloadIntent);
			}
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		}

		// Download without auto-play, for the same downloadable, non-stream items as group 11.
		case 12: {
			// Download for offline playback
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				// Not downloadable
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.download(audioItem.uri);
			}
			else {
				Intent downloadIntent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		}

		// Cancelling needs the bound cache service; without it the choice does nothing.
		case 13: {
			// Cancel download
			if (playlist == null || audioCacheService == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		}

		// Both groups play the chosen row through playTrack.
		case 14:
		case 15:
			playTrack(index);
			getEventAction();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause at current
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is the current track. Otherwise the menu choice does nothing.
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			// Stop at current
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// Reset progress: on the current track of this playlist it also seeks the service to 0;
		// for any other row only the cached progress is cleared, and only when the cache service
		// is bound. The list redraws only when something was reset.
		case 18: {
			// Reset progress
			boolean updateDisplay = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					}
					updateDisplay = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						updateDisplay = true;
					}
				}
				if (updateDisplay) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Delete uses the bound cache service, or otherwise a DELETE intent through the
		// application context.
		case 19: {
			// Delete file
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteCache(audioItem.uri);
			}
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
				startService(deleteIntent);
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Remembers the group and row, then asks whether to open the system screen that grants write
	 * access to settings for this package. The answer comes back in onActivityResult with
	 * REQUEST_CODE_SETTINGS; cancel or decline clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int which, final int index)
	{
		permissionRequestCode = which;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int dialogWhich)
					{
						switch (dialogWhich) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev633959.app874269"));
							startActivityForResult(intent, REQUEST_CODE_SETTINGS);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks the storage permission. When it is missing, either a rationale dialog or the system
	 * prompt follows, with the group as request code, so onRequestPermissionsResult knows which
	 * sound type to set. When it is granted, the sound is set at once and the pending pair is
	 * cleared.
	 */
	private void requestRingtonePermission(int which, int index)
	{
		permissionRequestCode = which;
		pendingTrackIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio448356.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(Audio448356.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);

				// Continue at onRequestPermissionsResult()
			}
		}
		else {
			// Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// code sets nothing.
			switch (permissionRequestCode) {
			case 1:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant passed
	 * as its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositive,
			DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onPositive)
				.setNegativeButton(android.R.string.cancel, onPositive)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * An empty result array, as when the request was interrupted, sets nothing. The pending pair
	 * is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions have no such runtime check, so
	 * true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and ringtones are
	 * refused on devices without telephony. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the sound type.
	 */
	private void setAsSound(int index, final int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
	 * ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
	 * in this class.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	static final int REQUEST_CODE_SETTINGS = 50;

	/**
	 * If write access was granted, the flow resumes with the remembered group and row at the
	 * storage permission step; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SETTINGS) {
			// Check to see if we can continue where we left off
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Named file holding the shuffle and repeat modes; savePlaybackState and refreshList use the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev633959.app874269.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path the
	 * service reports.
	 */
	private boolean isCachedFileOnDisk(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Background pass that matches each registered playlist item's cache record to the files on
	 * disk and the player state. A cached flag survives only if caching is available and the file
	 * exists. A DOWNLOADED record becomes cached or NONE. Queued downloads restart when allowed,
	 * and PLAYING or STREAMING on anything but the active current track becomes STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio448356 owner;

		@Override
		protected Object doInBackground(Object[] args)
		{
			// Brings the cache states of the playlist's items in line with the files on disk and the player state
			Playlist ownerPlaylist = owner.playlist;
			// Becomes the task's result, so onPostExecute redraws the list only when a record
			// changed.
			boolean itemUpdated = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean keepOnly = CachePolicy.isCacheAvailable();
				boolean resumeQueued = CachePolicy.isAutoDownloadAllowed();
				if (owner.audioService != null) {
					boolean active = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = active ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int npls = owner.playlist.size();
					// The loop checks isCancelled for each item, so the cancel in onStop ends it
					// early.
					for (int ipl = 0; ipl < npls && !isCancelled(); ++ipl) {
						AudioItem item = owner.playlist.getItem(ipl);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						if (owner.audioCacheService.isRegistered(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(keepOnly && owner.isCachedFileOnDisk(cacheItem.fileName))) {
									owner.audioCacheService.setItemFlag(uri, false);
									itemUpdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepOnly && owner.isCachedFileOnDisk(cacheItem.fileName)) {
									owner.audioCacheService.setItemFlag(uri, true);
								}
								else {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								itemUpdated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrentTrack)) {
								owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								itemUpdated = true;
							}
						}

						// The current track of the active list gets STREAMING, PLAYING or PAUSED
						// from the service. A stopped current track keeps whatever the checks
						// above set.
						if (active && isCurrentTrack) {
							AudioCacheService service;
							CacheItem.CacheState toState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									service = owner.audioCacheService;
									toState = CacheItem.CacheState.STREAMING;
								}
								else {
									service = owner.audioCacheService;
									toState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								service = owner.audioCacheService;
								toState = CacheItem.CacheState.PAUSED;
							}
							service.setItemState(uri, toState);
							itemUpdated = true;
						}
					}
				}
				else {
					// Without the audio service only the disk checks run; player states are left
					// untouched.
					int npls = owner.playlist.size();
					for (int ipl = 0; ipl < npls && !isCancelled(); ++ipl) {
						AudioItem item = owner.playlist.getItem(ipl);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (owner.audioCacheService.isRegistered(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (keepOnly && owner.isCachedFileOnDisk(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setItemFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepOnly && owner.isCachedFileOnDisk(cacheItem.fileName)) {
									owner.audioCacheService.setItemFlag(uri, true);
								}
								else {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							itemUpdated = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return new Boolean(itemUpdated);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Nothing is redrawn after a cancel, when nothing changed, or when the list view is
			// gone.
			Boolean success = (Boolean)result;
			if (isCancelled() || !success || owner.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Stores the first fully visible row, which refreshList scrolls back to, with the player state
	 * and current index. NO_POSITION, as on an empty list or when no row fits completely, is
	 * stored as 0.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			// getPreferences is this activity's own file, separate from the named file used by
			// getPrefs for modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstItem);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored before playTrack sets the current index.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids are the actions decoded in onContextItemSelected, and each item id is the row
	 * index. The info entry appears only for an existing item, and the ringtone entry only on
	 * devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Sets our current index and starts the service on it, with no resume point and auto-play off.
	 * titleView is nulled so setTrackTitle looks it up again. Nothing plays without a bound
	 * service or an adapter row. When not bound, the play intent is reused to bind, and the screen
	 * updates in onServiceConnected instead.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateServiceState();
		}
	}

	/**
	 * Creates the adapter the first time, otherwise swaps in the current playlist, then scrolls to
	 * the saved row. An auto-play request runs only when the service is stopped, or paused on a
	 * different playlist. Example: with this list paused, a relaunch with AutoPlayTrack 2 does not
	 * restart it, but the request is still used up.
	 */
	void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448356));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			// An auto-play track is used once. It plays only when the service is stopped, or is
			// paused on a different playlist, so a paused track of this playlist is not restarted.
			if (autoPlayTrack >= 0) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrent);
				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a request to play the first track, nothing is started.
				if (!autoPlayFirst) {
					return;
				}
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrent);
				if (autoPlay) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Makes the service use the newly loaded playlist, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when the service plays a different playlist. When its list is not equal to
		// ours, the service's index is kept if the new list has the same track there; otherwise
		// the item is searched for, then its URI. Example: the service plays index 3 and one track
		// was inserted before it, so 3 no longer matches, indexOf finds 4, and the new list's
		// current index becomes 4.
		if (audioService != null && newPlaylist != null) {
			Playlist asPlaylist = audioService.getPlaylist();
			if (asPlaylist != null) {
				Playlist.prepareComparison();
				if (!asPlaylist.isEqualTo(playlist)) {
					if (!asPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only while the new list holds the item the
					// service is playing at it.
					int desiredIndex = asPlaylist.getCurrentIndex();
					if (desiredIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(desiredIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							desiredIndex = newPlaylist.indexOf(current);
							if (desiredIndex == -1) {
								desiredIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							desiredIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(desiredIndex)) {
						newPlaylist.setCurrentIndex(desiredIndex);
					}
				}
				// The new list takes over the service's player state before being handed over, so
				// the service does not see the state stored in the loaded list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED both replace our playlist with the manager's current one, reapply the
	 * stored modes, sync it to the service and redraw. LOADED also saves the list and refreshes
	 * the controls, while EXPANDED relies on the manager's own save. NOT_LOADED falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatch = true;
				// Computed against the old playlist before it is replaced, so a service that
				// already held this list keeps receiving the new version.
				if ((audioService == null)
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistMatch = false;
				}

				// Remember playlist modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the list is swapped, so the stored preferences
				// override whatever modes the loaded file contained.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio448356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Set playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateServiceState();

					// A paused track of this list starts the blinking again, because
					// updateServiceState above stops it when the lists do not match.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = true;
				if ((audioService == null)
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistMatch = false;
				}

				// Remember playlist modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio448356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Set playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshAnimation();
			}
			else if ("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev633959.app874269.Audio448356.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status that is not a PlaylistStatus name makes valueOf throw; only
				// ERROR_EXPANDING changes the screen, by stopping the spinner.
				String value = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

}
