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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all run on this
 * activity and share its playlist and service fields.
 */
public class Audio448352 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Lower-cases the fixed word and joins it to the suffix constant with an underscore, so the
	 * result is "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio").toLowerCase() + "_" + analyticsEventSuffix;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies player broadcasts onto the controls, but only while the bound service holds the same
	 * playlist as this screen; broadcasts that arrive while the service plays some other list
	 * return at once and leave these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playing = isPlayingThisPlaylist();
			if (!playing) {
				return;
			}
			// A state change carries the enum constant's name; PlaybackState.valueOf throws
			// IllegalArgumentException for a name that is not a constant and NullPointerException
			// when the extra is missing.
			if ("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and resets the seek bar and elapsed time to
					// zero, because the new track's position starts over.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true asks for the pause button, but updatePlayPauseButtons also
						// requires isPlayingThisPlaylist, which the check at the top of onReceive
						// has already passed.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset to zero.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows something other than the
						// no-track message, so that message stays on screen after a stop instead
						// of being replaced by an empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateControls reloads duration, position and title from the service and
						// starts the once-a-second progress updater when the service reports it is
						// playing.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused starts the blinker, which toggles the elapsed-time label; the
						// Preparing, Stopped and Playing cases call stopBlinking to end it and
						// leave the label visible.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// The adapter is told to rebind every row after any state change, whichever state
				// arrived.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arriving after onStop has set seekBar to null are dropped; otherwise
				// both the bar and the formatted label move to the reported position.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev633959.app874269.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text becomes the no-track message. A non-empty text is
				// replaced by an empty string while the service is Stopped and the title shows
				// something other than the no-track message, matching the blanking done for
				// Stopped above.
				String text = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev633959.app874269.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title as it is; otherwise the message
				// replaces the title and is kept in statusText.
				String errorMessage = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
	 * shared playlist, give it the saved repeat and shuffle modes, merge it into the service,
	 * redraw and refresh the icons; only LOADED saves it again and only EXPANDED stops the refresh
	 * spinner. NOT_LOADED starts an expand instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// mergePlaylists is worked out against the list held before the shared one
				// replaces it: true when the service has no playlist or holds the same playlist,
				// in which case the service is later switched to the new copy with its resume
				// position cleared.
				boolean mergePlaylists = (audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read first because getRepeatMode and getShuffleMode consult
				// preferences ahead of the playlist, and they are copied onto the incoming list so
				// it follows the user's saved choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null shared playlist leaves the screen's current list and the service
				// untouched.
				Playlist sharedPlaylist = Audio448352_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving publishes this list as the shared playlist and sends the SAVE request
					// for the JSON file.
					savePlaylist();
					if (mergePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// Controls are refreshed after the swap so the seek bar and buttons reflect
					// whether the service now holds this playlist.
					updateControls();
					// Now check if we need to start the blinktimer.
					if (audioService != null && isPlayingThisPlaylist()) {
						// The blinker restarts here because a newly adopted list may match a
						// service that was already paused before this broadcast.
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the list is rebuilt from the resource arrays
				// through an expand, which also starts the spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mergePlaylists = (audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio448352_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (mergePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateControls();
				}
				// The spinner stops even when no shared playlist arrived with the EXPANDED
				// broadcast.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else {
				// The status extra carries a PlaylistStatus name; only ERROR_EXPANDING has an
				// effect, stopping the spinner that expandPlaylist started, while saving and
				// loading errors are ignored. A name that is not a constant makes valueOf throw.
				if ("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshSpinner();
								break;
							case ERROR_SAVING:
								break;
							case ERROR_LOADING:
								break;
							default:
								break;
						}
					}
				}
			}
		}

		/**
		 * Hands the received list to the service while keeping the service on the track it is
		 * playing. If the service's list differs from this screen's list and is not the same
		 * playlist as the received one, the method returns and the service keeps its list.
		 * Otherwise the playing index is carried over where it fits, the received list takes the
		 * service's player state, and the service gets it with resume position 0. With no service
		 * list, the received list is handed over unchanged.
		 */
		private void mergePlaylist(Playlist playlistReceived) {
			if (audioService != null && playlistReceived != null) {
				Playlist originalPlaylist = audioService.getPlaylist();
				if (originalPlaylist != null) {
					Playlist.prepareComparison();
					// An equal list needs no index carried over, so only the player state is
					// copied; the index search below runs for a list that differs from the
					// service's.
					if (!originalPlaylist.isEqualTo(playlist)) {
						// The service is playing another playlist entirely, so the received list
						// is not forced onto it.
						if (!originalPlaylist.isSamePlaylist(playlistReceived)) {
							return;
						}
						// The track index to be resumed is that of
						// the track that's currently playing.
						int originalCurrentIndex = originalPlaylist.getCurrentIndex();
						// The service's old index is reused only if the new list holds the item
						// the service is playing at it. Otherwise the item is searched for in the new
						// list, first as an equal item, then by uri, and -1 is kept when nothing
						// matches.
						if (originalCurrentIndex == -1 || !AudioItem.areSameTrack(playlistReceived.getItem(originalCurrentIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								originalCurrentIndex = playlistReceived.indexOf(currentItem);
								if (originalCurrentIndex == -1) {
									originalCurrentIndex = playlistReceived.indexOfUri(currentItem.uri);
								}
							} else {
								originalCurrentIndex = -1;
							}
						}
						// Only an index that isValidIndex accepts is applied, so a miss that left
						// -1 keeps the received list's own current index.
						if (playlistReceived.isValidIndex(originalCurrentIndex)) {
							playlistReceived.setCurrentIndex(originalCurrentIndex);
						}
					}
					// The received list takes the service's playback state so savePlaybackState
					// later stores a state that matches the running player.
					playlistReceived.playerState = audioService.getState();
				}
				// resumePosition is cleared after this setPlaylist, as it is after every other
				// setPlaylist call in this activity.
				audioService.setPlaylist(playlistReceived);
				audioService.resumePosition = 0;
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

	/**
	 * Negative positions are ignored; any other tapped row is made current and played through
	 * playTrack.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		final String analyticsEventName = getAnalyticsEventName();
		final String analyticsEventCategory = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu for one row. The group id picks the action in onContextItemSelected and the
	 * item id carries the row position: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. The ringtone entry also needs telephony. Without a playlist or with an
	 * invalid position nothing is added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448352_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the parent activities come from a string array resource.
	 */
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
		// Delegates to the one static checker with a fixed style key.
		return sParentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and both
	 * a request code and a row are pending, the sound flow resumes with them; if it is still
	 * refused, the pending pair is reset to -1 so a later result is not taken for this request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneOrPrompt(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons; play, pause and stop need a service, while previous and next
	 * fall back to moving the local index when the service holds another list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// Play first gives the service this screen's playlist so the play intent
					// refers to it, then sends its current index, or 0 when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX",
								(playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
						startService(intent);

						final String analyticsEventName = getAnalyticsEventName();
						final String analyticsEventCategory = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// While the service plays this playlist, previous goes to the service;
					// otherwise only the local index moves and the list is redrawn without
					// starting playback. No playlist at all shows an error toast.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					// Same split as previous: the service advances when it holds this list,
					// otherwise the local list advances with reason MANUAL and is redrawn.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles: from SEQUENTIAL it turns on, and any other mode turns it
					// back to SEQUENTIAL, each with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
					// toast for each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							applyRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Item ids carry the row position and group ids the action; id -1 goes to the superclass.
	 * Groups 1 to 3 set system sounds, 4 shares, 6 shows track info, 11 to 13 and 19 manage the
	 * cache, 14 to 18 control that row's playback. Unknown groups also go to the superclass;
	 * handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final String analyticsEventName = getAnalyticsEventName();
		final String analyticsEventCategory = getActivityTitleForAnalytics();
		Intent intent;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Each sound group first needs permission to write system settings; without it the
				// request and row are stored and the user is asked to open the settings screen,
				// after which onActivityResult resumes the flow.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrPrompt(RINGTONE_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrPrompt(NOTIFICATION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrPrompt(ALARM_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// intent stays null when the playlist or item is missing; a toast has then
					// been shown and the method returns true without starting an activity.
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							// getNowPlayingText wraps its text in listening_to, so this app-name
							// fallback applies only when that wrapped result is empty.
							if (text.length() == 0) {
								String appTitle =
										AppInfo.getName(this, appNameResId);
								text = getString(R.string.listening_to, appTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						break;
					} else {
						return true;
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							// The item is held in pendingItem, which onPrepareDialog reads when
							// the loading dialog is shown to choose and start the matching fetch
							// task.
							pendingItem = audioItem;
							showDialog(DIALOG_METADATA_LOADING);
						} else {
							pendingItem = audioItem;
							showDialog(DIALOG_METADATA_LOADING);
						}
					}
				}
				break;
			// Queues a download that starts playback when done. A play intent for this row,
			// carrying the playlist id, the manager's action prefix, a non-empty title and a
			// pending intent that reloads the saved list, is wrapped in a PendingIntent and passed
			// to the cache service. Items that are not downloadable, or are live streams, are
			// skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// add autoStart and autoStartIntent extras
								int newNotificationId = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								intent = new Intent("com.mivorio.dev633959.app874269.audio.action.PLAY", null, this,
										AudioService.class);
								intent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", position);
								intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_MANAGER_PREFIX",
										Audio448352_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.mivorio.dev633959.app874269.extra.TITLE", title);
								}
								Intent loadIntent = Audio448352_PlaylistManager.createLoadIntent(this,
										"Audio448352_playlist.json");
								intent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(),
												loadIntent, 0));
								PendingIntent autoStartIntent = PendingIntent.getService(this, newNotificationId,
										intent, 0);
								if (autoStartIntent != null) {
									String uri = audioItem.uri;
									// A bound cache service takes the request directly; when
									// unbound, a DOWNLOAD intent with the same uri, autoplay flag
									// and autoplay intent starts the service instead.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(uri, false, true, autoStartIntent);
									} else {
										intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", uri);
										intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY_INTENT", autoStartIntent);
										startService(intent);
									}
								} else {
									// A null PendingIntent means no download is queued and the
									// user is told the audio service could not start.
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			// Downloads without autoplay, with the same downloadable and non-live checks as group
			// 11, directly or through a DOWNLOAD intent when the cache service is unbound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// don't manipulate autoStart and autoStartIntent
								if (audioCacheService != null) {
									String uri = audioItem.uri;
									audioCacheService.download(uri);
								} else {
									intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev633959.app874269.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; when it is unbound this group does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the chosen row the same way a tap does.
			case 14:
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause acts only when this row is the current track of the playlist the service
				// holds; autoplay is switched off and the resume position cleared before the pause
				// request.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop follows the same rule as pause: only the service's current row of this
				// playlist is stopped.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restarts a row from 0. The playing row is seeked to 0 and its stored cache progress
			// reset; any other row only has its stored progress reset, which needs the cache
			// service. The list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean update = false;
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound cache service or, when unbound, through a
			// DELETE intent with the item's uri.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							String uri = audioItem.uri;
							audioCacheService.deleteCache(uri);
						} else {
							intent = new Intent("com.mivorio.dev633959.app874269.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons to onClick, restores track-info and menu state from
	 * the bundle, reads the auto-play row from the start intent, then builds or requests the
	 * playlist and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448352_activity_title);
		boolean showingTrackInfo = false;
		boolean getTrackInfo = false;

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated layout keep its own root id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			// If the stub yields no view it is hidden rather than left in the layout.
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			// Play and pause are cached in fields, which updatePlayPauseButtons also fills in on
			// first use.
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
		ImageButton btn;
		btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout set by setContentView must contain R.id.recycler; recyclerView is
		// dereferenced here and in several handlers without a null check.
		recyclerView = findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name has not been read yet.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// State saved by onSaveInstanceState is read here rather than in onRestoreInstanceState. A
		// saved pendingItem means a track-info fetch was under way, and a saved status text is
		// shown again at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// AutoPlayTrack names the row to start once the service and playlist are ready; -1
			// means none, and refreshPlaylistView or onServiceConnected consumes it.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is idle, an expandable list is requested from its JSON file and the
		// refresh action is enabled; otherwise the list is built straight from the resource
		// arrays. While the manager is busy, nothing is requested here and its broadcasts deliver
		// the list.
		if (!Audio448352_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448352_track_types, R.array.Audio448352_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the product fits in an int before
				// it widens to long.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				// 0 is passed as the age while track info is shown or being fetched; otherwise a
				// saved copy up to a day old is accepted.
				if (showingTrackInfo || getTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name = "Audio448352/playlist_874269_633959_448352";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio448352_track_files,
						R.array.Audio448352_track_titles,
						R.array.Audio448352_track_descriptions,
						R.array.Audio448352_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				// The resource-built list gets the saved modes and this class's name as id, then
				// refreshPlaylistView attaches it to the adapter.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start while the manager is busy works out expandability again; a recreated
			// one keeps the flags restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio448352_track_types, R.array.Audio448352_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner restarts if the manager is still expanding, since the EXPANDED broadcast
			// will stop it.
			if (Audio448352_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// This is required for ads and charts to be loaded on return
		// from the parent activity.
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
		// The current display rotation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs: an indeterminate progress dialog while track info loads,
	 * and an alert holding the info view. Cancelling the progress dialog cancels the running task,
	 * clears pendingItem and removes the dialog, but only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_METADATA_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_METADATA_LOADING);
						}
					}});
				return progressDialog;
			case DIALOG_SHOW_TRACK_INFO:
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog by OK or cancel clears showingTrackInfo,
								// which onPrepareDialog, onCreate and the saved state read.
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}})
						.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is shown on the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set; it is then stored so the spinner can attach to it, and a spinner
	 * requested before the menu existed, recorded in progressWhenReady, starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track-info fetch and drops the service reference; unbinding happens earlier, in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items act only with a playlist, and stop, refresh, current track and share report
	 * handled; anything not handled is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row and current track are stored before the list is rebuilt through
				// an expand, so refreshPlaylistView can scroll back.
				savePlaybackState();
				expandPlaylist();
				final String analyticsEventName = getAnalyticsEventName();
				final String analyticsEventCategory = getActivityTitleForAnalytics();
				handled = true;
				break;
			// With a prepared service the text is listening_to with the now-playing title, skipped
			// when that is the no-track message, plus the uri for remote items; otherwise it comes
			// from the playlist's current item. An empty result falls back to listening_to with
			// the app name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = getNowPlayingText(audioItem);
				}
				if (text.length() == 0) {
					String appTitle =
							AppInfo.getName(this, appNameResId);
					text = getString(R.string.listening_to, appTitle);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
		}
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Stores the scroll row and current track on each pause; retainingInstance is set again only
	 * by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
	 * artist, album, year, stream info and description, each with its heading and divider only
	 * when non-empty. For the loading dialog it starts the fetch for pendingItem: stream metadata
	 * for live streams, embedded tags for assets and remote files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		boolean hasText;
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A null or empty title shows the track_has_no_title text instead.
						titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0 ?
								getString(R.string.track_has_no_title) :
								trackInfoTitle));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					// Each optional section follows one rule: non-empty text shows the heading,
					// divider and text; null or empty hides all three with GONE so no blank rows
					// remain.
					hasText = (trackInfoArtist != null && trackInfoArtist.length() > 0);
					if (hasText) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					hasText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
					if (hasText) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					hasText = (trackInfoYear != null && trackInfoYear.length() > 0);
					if (hasText) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					hasText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
					if (hasText) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					hasText = (trackInfoDescription != null && trackInfoDescription.length() > 0);
					if (hasText) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling at once could be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_METADATA_LOADING) {
			// pendingItem is copied to a final local so the callbacks below keep the item after
			// the field is cleared.
			final AudioItem finalItem = pendingItem;
			if (finalItem != null) {
				if (finalItem.type.isLiveStream()) {
					// A stream whose url last failed is not fetched again; the dialog opens with
					// empty metadata. lastFailedUrl is set by onError and kept across recreation.
					if (!isNewUrl(finalItem.uri)) {
						showTrackInfo(finalItem, StreamMetadata.empty());
					} else {
						pendingItem = finalItem;
						HtmlFetchTask.ResultListener listener =
								new HtmlFetchTask.ResultListener() {
									@Override
									public void onResult(StreamMetadata result) {
										showTrackInfo(finalItem, result);
									}

									@Override
									public void onError(String url, int code) {
										lastFailedUrl = url;
									}
								};

						// The task is stored in trackInfoTask so the cancel listener and onDestroy
						// can stop it.
						HtmlFetchTask shoutcastInfoTask = new HtmlFetchTask(listener);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(finalItem.uri);
					}
				} else {
					pendingItem = finalItem;

					TrackInfoListener callback =
							new TrackInfoListener() {
								@Override
								public void onTrackInfo(final TrackInfo info) {
									// A null info gives null fields, and the title then falls back
									// to the item's own title.
									final String title = info != null ? info.title : null, album = info != null ? info.album : null,
											artist = info != null ? info.artist : null, year = info != null ? info.year : null;
									trackInfoTask = null;
									pendingItem = null;
									// The dialog update is posted to the handler, which was
									// created on the main thread with the activity, since the
									// listener may be called from a background thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_METADATA_LOADING);
											trackInfoTitle = (title != null && title.length() > 0) ? title : finalItem.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = finalItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOW_TRACK_INFO);
										}
									});
								}
							};

					if (finalItem.isAsset()) {
						AssetInfoTask localMediaTask = new AssetInfoTask(callback);
						trackInfoTask = localMediaTask;

						try {
							String filename = finalItem.uri;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							// A list loaded again after a rotation may not have arrived yet; the
							// manager's list has the same folder.
							Playlist owner = playlist != null ? playlist : Audio448352_PlaylistManager.getSharedPlaylist();
							String path = owner != null ? owner.folder : null;
							if (path != null && !("".equals(path))) {
								filename = path + "/" + filename;
							}
							// openFd throws for a missing asset or one stored compressed; the
							// catch closes the loading dialog and shows the uri as a toast.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							localMediaTask.execute(afd);
						} catch (IOException ioException) {
							ioException.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											public void run() {
												removeDialog(DIALOG_METADATA_LOADING);
												showToast(finalItem.uri);
											}
										});
							}
						}
					} else {
						// Items that are not assets are read from their uri by RemoteInfoLoader.
						RemoteInfoLoader remoteInfoTask = new RemoteInfoLoader(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(finalItem.uri);
					}
				}
			} else {
				// With no pending item, the loading dialog is closed and a not-available toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_METADATA_LOADING);
							showToast(getString(R.string.track_info_not_available, ""));
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entry matching the saved modes; any shuffle mode other than SEQUENTIAL
	 * checks the on entry, and a repeat mode outside the three known ones checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId;
				switch (shuffleMode) {
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem subItem = sub.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu sub = repeatMenuItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = sub.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage request made in setRingtoneOrPrompt; the request code picks ringtone,
	 * notification or alarm. A granted first result sets the sound for pendingTrackIndex. The
	 * pending pair is reset to -1 afterwards for any code, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * For an expandable list, re-reads the manager's status on return: EXPANDED starts a new
	 * expand and SAVED a load accepting copies up to a day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio448352_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				int maxAgeHours = 24;
				// maxAgeHours * 60 * 60 * 1000 is int arithmetic giving 86,400,000, well inside
				// int range before widening.
				long maxAgeMillis = maxAgeHours * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Handled in onCreate
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The info dialog's scroll offset is read from the live view
	 * only while that dialog is showing; otherwise no offset is written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		state.putString(STATE_LAST_BAD_7_HTML, lastFailedUrl);
		state.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service when neither bound nor binding, so a second bind is not started
	 * while the first is outstanding. Each receiver is registered only when its field is null, and
	 * onStop nulls them, so each start registers fresh ones.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev633959.app874269.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev633959.app874269.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Player broadcasts for state, text, position, track and error changes go to
		// AudioServiceReceiver through the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastServiceFilter = new IntentFilter("com.mivorio.dev633959.app874269.broadcast.STATE_CHANGED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.broadcast.POSITION_CHANGED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.broadcast.TRACK_CHANGED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.broadcast.ERROR");
			broadcastServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastServiceFilter = new IntentFilter("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_SET");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.SetRingtoneService.ERROR");
			broadcastServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastServiceFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastServiceFilter = new IntentFilter("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastServiceFilter.addAction("com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.broadcast.ERROR");
			broadcastServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastServiceFilter);
			}
		}

		// Controls are refreshed at once and again when the service connects.
		updateControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds the service, unregisters and nulls the three receivers and drops cached views so
	 * they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio448352_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or still binding, and resets both flags so onStart binds again.
		if (serviceBound || bindPending) {
			// unbindService is called only under this flag check, and both flags are reset so the
			// next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// trackTitleView and seekBar are looked up again on their next use.
		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A swatch color of -1 leaves the controls background unchanged; the text color, -1 included,
	 * goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicMoreContainerTopLinearLayout = findViewById(R.id.music_controls);
			if (musicMoreContainerTopLinearLayout != null) {
				musicMoreContainerTopLinearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over the playlist that reconciles the cache service's records with files on
	 * disk and with the player. owner must be set before execute, since it is read without a
	 * check. It returns whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		Audio448352 owner;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			Playlist playlist = owner.playlist;
			boolean updated = false;

			if (playlist != null && owner.audioCacheService != null) {

				boolean enableCache = CachePolicy.isCacheAvailable();
				boolean allowDownloads = CachePolicy.isAutoDownloadAllowed();

				// With a service, each row is also compared with the service's current item to
				// mark it playing, streaming or paused; without one only the file checks run.
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// Note: this is a shared instance.
					AudioItem serviceCurrentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					// With another list playing, rows are compared with AudioItem.empty() instead
					// of the service's current item.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isServiceCurrentItem = playlistItem.isSameTrack(serviceCurrentItem);
							if (owner.audioCacheService.isRegistered(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// If the cache says this is done
								if (cacheItem.cached) {
									// Check to see if the file is still there.
									boolean exists = (enableCache &&
											owner.isCachedFilePresent(cacheItem.fileName));
									// A record marked cached whose file is gone, or while the
									// cache is unavailable, has its cached flag cleared.
									if (!exists) {
										owner.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record that is not flagged is flagged when its
									// file exists, and reset to NONE when it does not.
									boolean exists = (enableCache &&
											owner.isCachedFilePresent(cacheItem.fileName));
									if (exists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows that are downloadable and not live start downloading
								// when auto-downloads are allowed; rows marked PLAYING or
								// STREAMING that are not the service's current item of this list
								// are set to STOPPED.
								if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										owner.audioCacheService.download(playlistItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!samePlaylist || !isServiceCurrentItem)) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// Do this check independently in case it's about to be marked pending or preparing.
							if (samePlaylist && isServiceCurrentItem) {
								// The current item follows the player: STREAMING or PLAYING while
								// playing, PAUSED while paused; in any other player state the
								// record is left as it is.
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemState(uri, newState);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the cached-file checks run for each registered row.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (owner.audioCacheService.isRegistered(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// If the cache says this is done
								if (cacheItem.cached) {
									// Check to see if the file is still there.
									boolean exists = (enableCache &&
											owner.isCachedFilePresent(cacheItem.fileName));
									// A present file needs no change and a non-DOWNLOADED uncached
									// record is skipped, so updated is set only for rows whose
									// record changed.
									if (exists) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean exists = (enableCache &&
											owner.isCachedFilePresent(cacheItem.fileName));
									if (exists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task, or a pass that changed nothing, leaves the list as it is.
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service and a non-empty name whose path, as the service builds
	 * it, exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode's name in the preferences getRepeatMode reads, and shows message when it is non-empty.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				// commit writes the preference on the calling thread before the toast is shown.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist. Turning shuffle on
	 * reshuffles the local list, and shuffles the service's list only when its order differs from
	 * the local one, so a service list already in the local order is left as it is.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceCurrentPlaylist = null;
		if (audioService != null) {
			serviceCurrentPlaylist = audioService.getPlaylist();
		}
		if (serviceCurrentPlaylist != null) {
			serviceCurrentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceCurrentPlaylist.hasSameOrder(playlist)) {
					serviceCurrentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * With -1 the accent comes from the toolbar theme's text color when that theme attribute
	 * resolves; otherwise the given color is used. The inactive color is derived from the accent
	 * through the theme's secondary color and tints the shuffle and repeat indicators; the accent
	 * tints the playback buttons and time labels.
	 */
	private void applyThemeColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeBase = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeBase != 0) {
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeBase));
				accentColor = swatchTextColor;
			}
		} else {
			accentColor = swatchTextColor;
		}

		// inactiveColor starts from the accent and keeps it when the toolbar theme attribute does
		// not resolve.
		inactiveColor = accentColor;
		int themeBase = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeBase != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeBase), accentColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Time labels are looked up on first use and cached in fields; a missing view makes the call
	 * do nothing.
	 */
	private void setCurrentTime(String newText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	private void setTotalTime(String newText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}

	/**
	 * Clears the task state and, on the handler, fills the info fields and shows the info dialog.
	 * Non-empty metadata puts the song title under the item title after two line breaks and builds
	 * a block of status, listener counts and bitrate; empty metadata shows only the title and
	 * description.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_LOADING);
					String info;
					// StreamMetadata.empty() is compared by reference, so only that exact instance
					// counts as empty.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						info = getString(metadata.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners)) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners)) + lineSeparator +
								getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
						info = "";
					}
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewUrl(item.uri);
				}});
		}
	}

	/**
	 * Before Android 6.0, API 23, writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Reports telephony when no TelephonyManager is available, and otherwise when the phone type
	 * is anything but PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * False for null and for the url that last failed; true for any other.
	 */
	private boolean isNewUrl(String url) {
		return (url != null &&
				(!(url.equals(lastFailedUrl))));
	}

	/**
	 * True when the service exists and holds the same playlist as this screen, whether or not it
	 * is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Asks the manager to load the JSON file, passing the oldest age in ms it should accept; its
	 * results are handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.LOAD", null, this, Audio448352_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448352_playlist.json");
		loadIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	/**
	 * Moves the local index first, then plays the row only when the adapter has an item there and
	 * the service is bound: the service gets this playlist, autoplay is switched off and a play
	 * intent with the index is sent. Controls refresh at once when bound, otherwise after a new
	 * bind.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev633959.app874269.extra.TRACK_INDEX", position);
			// Now tell the service to stop/start the audio.
			startService(serviceIntent);
			// trackTitleView is dropped so setTrackTitle finds the view again.
			trackTitleView = null;
			if (serviceBound) {
				updateControls();
			} else {
				// Wait for the bind before updating controls
				bindPending = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the request code and row, then asks the user to confirm. OK opens the system
	 * write-settings screen for this package, whose result reaches onActivityResult; cancel, any
	 * other button or dismissal resets the pair to -1.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

			showConfirmDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int result) {
							switch (result) {
								case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.mivorio.dev633959.app874269"));
									Audio448352.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the player state name and
	 * current index, in this activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// refreshPlaylistView reads these per-activity preferences back.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The shared playlist is set before the service is started; the SAVE intent itself carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.SAVE", null, this, Audio448352_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448352_playlist.json");
		Audio448352_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the request and row, then checks write access to external storage. Without it, a
	 * rationale dialog or a direct request follows and onRequestPermissionsResult finishes the
	 * job; with it, the request code picks ringtone, notification or alarm and the pair is reset.
	 * An unknown code sets nothing.
	 */
	private void setRingtoneOrPrompt(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		boolean granted = (
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED);

		if (!granted) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int result) {
								switch (result) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio448352.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused; a
	 * ringtone on a device without telephony is refused, while notification and alarm sounds are
	 * not. The item, playlist folder and type go to SetRingtoneService. type must be one of the
	 * three sound types because getRingtoneTypeName throws for any other.
	 */
	private void setRingtone(int position, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		if (externalStorageAvailable) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() ||
								type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev633959.app874269.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE as its
	 * second argument; dismissing the dialog by back or an outside touch calls the cancel
	 * listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stops the blinker and makes the time label visible again so it does not stay hidden
	 * mid-blink; before the label view has been found, nothing is stopped.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Publishes a playlist built from name, source, saved modes and id, without the resource
	 * arrays, as the shared one, then asks the manager to fill it from the four resource arrays
	 * and save it to the JSON file. The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev633959.app874269.Audio448352.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio448352_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.name = "Audio448352/playlist_874269_633959_448352";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio448352_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448352_track_files);
		expandIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448352_track_titles);
		expandIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448352_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448352_track_types);
		expandIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.FILENAME", "Audio448352_playlist.json");
		expandIntent.putExtra("com.mivorio.dev633959.app874269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Attaches an adapter on the first call or swaps its playlist, scrolls to the row stored by
	 * savePlaybackState, then handles auto-play: the requested row, or row 0 when autoPlayFirst is
	 * set, plays only when the service is stopped, or paused on another list. The request is
	 * consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio448352));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex = 0;
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				// A service paused on this same list is not restarted, so returning to the screen
				// keeps the paused track.
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								(!sameList))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								(!sameList))) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Repeat and shuffle modes live in this named preferences file, separate from the per-activity
	 * file that savePlaybackState uses.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences(AUDIO_KEY, MODE_PRIVATE);
	}

	/**
	 * Builds the title followed by whichever of artist, year and album are present, in that
	 * order, inside listening_to. Title "Song", artist "A" and album "B" give "Song (A, B)". A web
	 * link adds its uri after a space; with no title, the uri alone is used.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String year = item.year;
				String album = item.album;
				boolean artistProvided = (artist != null && artist.length() > 0);
				boolean yearProvided = (year != null && year.length() > 0);
				boolean albumProvided = (album != null && album.length() > 0);
				if (artistProvided || yearProvided || albumProvided) {
					nowPlaying += title;
					nowPlaying += " (";
					if (artistProvided) {
						nowPlaying += artist;
						if (yearProvided) {
							nowPlaying += ", " + year;
						}
						if (albumProvided) {
							nowPlaying += ", " + album;
						}
					} else if (yearProvided) {
						nowPlaying += year;
						if (albumProvided) {
							nowPlaying += ", " + album;
						}
					} else if (albumProvided) {
						nowPlaying += album;
					}
					nowPlaying += ")";
				} else {
					nowPlaying += title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String text = item.uri;
				if (text != null && text.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// A null item still gives listening_to with an empty argument.
		String result = getString(R.string.listening_to, nowPlaying);
		return result;
	}

	/**
	 * The saved preference wins, with OFF as its default, so the playlist and service fallbacks
	 * are reached only when getAppPrefs returns null. A stored name that is not a constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode playerRepeatMode = null;
		Playlist.RepeatMode finalRepeatMode = Playlist.RepeatMode.OFF;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			playerRepeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (playerRepeatMode != null) {
			finalRepeatMode = playerRepeatMode;
		} else if (playlist != null) {
			finalRepeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			finalRepeatMode = audioService.getRepeatMode();
		}
		return finalRepeatMode;
	}

	/**
	 * Same order as getRepeatMode: preference first with SEQUENTIAL as default, then playlist,
	 * then service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playerShuffleMode = null;
		Playlist.ShuffleMode finalShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			playerShuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playerShuffleMode != null) {
			finalShuffleMode = playerShuffleMode;
		} else if (playlist != null) {
			finalShuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			finalShuffleMode = audioService.getShuffleMode();
		}
		return finalShuffleMode;
	}

	/**
	 * Maps the three RingtoneManager types to their label strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int ringtoneTypeStringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String result = getString(ringtoneTypeStringId);
		return result;
	}

	/**
	 * statusText mirrors the title so other handlers can compare it with the no-track message and
	 * onSaveInstanceState can keep it across recreation.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Starts the refresh spinner, flagging for start later if
	 * the refresh button isn't instantiated when this is called.
	 */
	private void startRefreshSpinner() {
		boolean startWhenReady = false;
		if (refreshMenuItem != null) {
			// The progress layout replaces the refresh icon as the item's action view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			startWhenReady = true;
		}
		// progressWhenReady ends up true only when the item was missing; onCreateOptionsMenu
		// checks it and it is saved with the instance state.
		progressWhenReady = startWhenReady;
	}

	/**
	 * Stops the refresh spinner. Cancels flag for starting it
	 * later if the refresh button isn't instantiated when this
	 * is called.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Refreshes the controls from the service. When it holds this list: seeking is enabled, max
	 * and position come from the service, an empty or no-track title is replaced, the progress
	 * updater starts while playing and a listener seeks on user drags. Otherwise everything is
	 * disabled and zeroed, no-track is shown and blinking stops.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0 and 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					max = audioService.getDuration();
					if (max != -1) {
						setTotalTime(TimeFormatter.format(max));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater re-posts itself every 1000 ms while the service plays,
						// so this starts the loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is playing; setProgress
						// calls made by the code also reach this listener and are filtered out by
						// fromUser.
						if (fromUser && audioService != null) {
							boolean isPlaying = isPlayingThisPlaylist();
							if (isPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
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
	 * Shows exactly one of the two buttons: pause when playing is true and the service holds this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * accent, ALL_TRACKS the plain icon in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors with the accent, keeping the current drawable; other modes reset the
	 * drawable and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

	/**
	 * On connect, takes the service from the binder, refreshes controls and restarts blinking when
	 * paused on this list. A non-empty service queue of the same playlist replaces the local list
	 * so both use the service's instance; an empty or missing queue receives the local list, and a
	 * different non-empty queue is left alone. A pending auto-play request then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// A null service from the binder leaves the playlist handover below skipped while
			// icons are still refreshed.
			audioService = (AudioService) (
					(ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null &&
					isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				boolean wasQueueEmpty;
				if (serviceCurrentPlaylist != null &&
						(serviceCurrentPlaylist.size() != 0)) {
					wasQueueEmpty = false;
					// Use the service's copy of the playlist if it is the same list.
					if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
						playlist = serviceCurrentPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						// Tell the view to update
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceCurrentPlaylist);
						}
					}
				} else {
					wasQueueEmpty = true;
				}
				if (wasQueueEmpty) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// On connect, the cache service is told which file to use and asked to load this
			// screen's cache data.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.requestLoad(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};

	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	static final private String analyticsEventSuffix = "event";

	/**
	 * Name of the preferences file holding the repeat and shuffle modes.
	 */
	static private final String AUDIO_KEY = "com.mivorio.dev633959.app874269.AudioActivity";
	static private final String REPEAT_MODE_KEY = "REPEAT_MODE";

	static private final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Bundle key for the item whose info was being fetched when the state was saved.
	 */
	static final private String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	private Audio448352.CacheRefreshTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private static final String STATE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

	// Bundle keys for the values we want to save in instance state
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	int appNameResId = -1;
	private int toolbarColor;

	private static boolean showDefaults = true;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound and bindPending together keep onStart from binding twice; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Last text passed to setTrackTitle, saved with the instance state.
	 */
	private String statusText;

	/**
	 * Sound request and row waiting for a permission answer; -1 means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Managed dialog ids for showDialog, removeDialog and the create and prepare callbacks.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_METADATA_LOADING = 3;

	/**
	 * These request codes also pick the sound type in setRingtoneOrPrompt and
	 * onRequestPermissionsResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	private static final String CACHE_FILENAME = "Audio448352_cache.dat";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track-info dialog state, saved and restored with the instance.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Running info fetch, cancelled by the loading dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingItem;
	private final Handler handler = new Handler();
	/**
	 * Url of the last failed stream fetch, which isNewUrl refuses to fetch again.
	 */
	volatile String lastFailedUrl;

	private boolean playlistExpandable;

	/**
	 * Row to auto-play once the service and list are ready, -1 for none; autoPlayFirst plays row 0
	 * instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	private Playlist playlist;
	private AudioCacheManager pendingCacheLoader;
	/**
	 * progressWhenReady records a spinner requested before the menu existed; needRefreshAction
	 * decides whether the refresh item is kept.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean retainingInstance;

	/**
	 * Switches for the context-menu entries and the share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private int lastRotation = -1;

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkVisible flips on each tick, so the label alternates between visible and
				// invisible until stopBlinking.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and label to the service's position and re-posts itself after 1000 ms
	 * while the service plays, so the loop ends by itself when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// This probably only occurs when the mediaplayer hasn't been set yet.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// -1 is passed to setProgress, which SeekBar clamps to its minimum, and
						// the label shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
