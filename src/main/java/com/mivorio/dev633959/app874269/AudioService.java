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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer, one track at a time. The screens bind to it, hand it
 * their list and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS commands; it answers with local broadcasts
 * and runs in the foreground, with a notification that opens the owner screen, while a track prepares or
 * plays. The playlist managers hand it their lists through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev633959.app874269.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The running service, so the static hooks work with or without one.
	 */
	private static volatile AudioService runningService;
	/**
	 * Where the next prepared track starts, in ms. The screens reset it with every hand-over.
	 */
	public volatile int resumePosition;
	/**
	 * The list the service plays.
	 */
	volatile Playlist playlist;
	volatile MediaPlayer player;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText = "";
	/**
	 * True while a PLAY for a list the service does not hold waits for that list to be loaded.
	 */
	private volatile boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * Drops the waiting PLAY when its manager reports that the list could not be loaded.
	 */
	private BroadcastReceiver loadFailureReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called on a manager's worker thread with a freshly loaded list.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist, true);
	}

	/**
	 * Called on a manager's worker thread with the list an expansion built.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist, false);
	}

	/**
	 * Passes the list to the running service on the main thread.
	 */
	private static void handOver(final Playlist playlist, final boolean loaded) {
		if (playlist == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service != null) {
					service.playlistArrived(playlist, loaded);
				}
			}
		});
	}

	/**
	 * A loaded list that a waiting PLAY asked for is taken and its track played; otherwise a service
	 * holding no list takes a loaded or expanded one. A list it holds is replaced by its screen.
	 */
	void playlistArrived(Playlist arrived, boolean loaded) {
		if (loaded && autoPlay && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
			playlist = arrived;
			play(pendingTrackIndex);
		} else if (playlist == null) {
			playlist = arrived;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (loadFailureReceiver != null) {
			broadcastManager.unregisterReceiver(loadFailureReceiver);
		}
		runningService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(intent, playlistId, index);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY fired after a download for a list the service does not hold: asks its manager to load the
	 * list, shows the title meanwhile and plays the track once the list arrives through onPlaylistLoaded.
	 */
	private void awaitPlaylist(Intent intent, String playlistId, int index) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		autoPlay = true;
		String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
		if (prefix != null) {
			if (loadFailureReceiver != null) {
				broadcastManager.unregisterReceiver(loadFailureReceiver);
			}
			loadFailureReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					autoPlay = false;
					if (state == PlaybackState.Stopped) {
						stopForeground(true);
					}
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(loadFailureReceiver, filter);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		try {
			if (loadIntent != null) {
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			autoPlay = false;
			return;
		}
		String title = intent.getStringExtra(PREFIX + "extra.TITLE");
		if (title != null && state == PlaybackState.Stopped) {
			startForeground(R.id.audio_playback_notification, buildNotification(title, playlistId));
		}
	}

	/**
	 * Plays the track at index of the held list; -1 or an index out of range means the current track,
	 * else the first. A paused track is resumed where it stopped.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null) {
			return;
		}
		if (!list.isValidIndex(index)) {
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		AudioItem item = list.getItem(index);
		if (item == null) {
			return;
		}
		autoPlay = false;
		list.setCurrentIndex(index);
		if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			startForeground(R.id.audio_playback_notification, buildNotification(nowPlayingText, list.id));
			return;
		}
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title != null ? item.title : item.uri;
		MediaPlayer mediaPlayer = new MediaPlayer();
		player = mediaPlayer;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		startForeground(R.id.audio_playback_notification, buildNotification(nowPlayingText, list.id));
		try {
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(
						list.folder != null && list.folder.length() > 0 ? list.folder + "/" + item.uri : item.uri);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Stops, then reports the track that could not be played; the screens show the message as the title.
	 */
	private void fail() {
		String message = getString(R.string.unable_to_play, nowPlayingText);
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		MediaPlayer mediaPlayer = player;
		player = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * The state is set, and copied onto the list, before the screens hear of it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification opens the owner screen, whose class name the screens keep as the playlist's id.
	 */
	private Notification buildNotification(String text, String ownerClassName) {
		Intent intent = ownerClassName != null ? new Intent().setClassName(this, ownerClassName)
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fromNotification", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		return new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(text)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentIntent(contentIntent).setOngoing(true)
				.setShowWhen(false).build();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Moves on as the list's repeat mode says; its shuffle mode has already put the tracks in their order.
	 * The end of the list stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist list = playlist;
		if (list != null) {
			list.next(Playlist.AdvanceReason.AUTOMATIC);
		}
		if (list != null && list.isValidIndex(list.getCurrentIndex())) {
			play(list.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only stores the list: the screens swap in new copies of the list being played.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The track in the player, null when none is.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is prepared, so its duration and position are known.
	 */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The current track comes from the network.
	 */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && item.isRemote();
	}

	/**
	 * In ms; -1 when unknown, as for a live stream.
	 */
	public int getDuration() {
		MediaPlayer mediaPlayer = player;
		AudioItem item = currentItem;
		return isPrepared() && mediaPlayer != null && item != null && !item.type.isLiveStream() ? mediaPlayer.getDuration() : -1;
	}

	/**
	 * In ms; -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		MediaPlayer mediaPlayer = player;
		return isPrepared() && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Seeks a prepared track and reports the position; in any other state it does nothing.
	 */
	public void seekTo(int position) {
		MediaPlayer mediaPlayer = player;
		if (isPrepared() && mediaPlayer != null) {
			mediaPlayer.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the held list's mode, which the next advance follows.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * False cancels a PLAY that waits for its list.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
