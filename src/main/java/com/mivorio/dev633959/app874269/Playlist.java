package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a cursor on the current one, its repeat and shuffle modes and the asset
 * folder of its bundled tracks. A screen builds a fixed list from its four resource arrays with a
 * PlaylistExpander; the playlist managers expand, save and load the others.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Why the cursor moves on: MANUAL is the user's next, AUTOMATIC the end of a track, which ONE_TRACK
	 * repeats.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * The owner screen's class name; the managers broadcast it as the playlist id.
	 */
	public String id;
	/**
	 * "folder/file", e.g. "Audio448352/playlist_874269_633959_448352".
	 */
	public String name;
	/**
	 * The assets folder of the bundled tracks: the part of the name before '/', or null.
	 */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * The service's state when a screen last merged this list; the screens store its name.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * List-level text that each manager copies from the seed onto the expanded list (each its own four);
	 * saved and loaded with the list.
	 */
	public String formatVersion, expanded, priority, imageUrl, artist, artworkUrl, album, genre, author, description,
			link, singles, repeatListCount, repeatTrackCount, shuffled, artwork, copyright, attributes, options,
			metadata, properties, files, titles, descriptions, trackTypes;
	final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/**
	 * True when any track is not a bundled asset: its content lives on the network and is resolved at
	 * run time, so the list goes through the playlist manager (a saved file, else EXPAND and SAVE).
	 * Only the types decide; the files array is not read.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		for (String type : context.getResources().getStringArray(typesArrayId)) {
			if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before isEqualTo; comparing needs no preparation, so this does nothing.
	 */
	public static void prepareComparison() {
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Matches by equals, so an equal item of a reloaded list is found.
	 */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list, perhaps another copy of it: same id and name. False for null.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && equal(id, other.id) && equal(name, other.name);
	}

	/**
	 * The same list with the same tracks in the same order and the same current track.
	 */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		return isSamePlaylist(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
	}

	public boolean hasSameOrder(Playlist other) {
		return other == this || other != null && items.equals(other.items);
	}

	/**
	 * Shuffles the tracks in place and puts the current track first, so a round of next visits every
	 * other track once.
	 */
	public void shuffle() {
		AudioItem current = isValidIndex(currentIndex) ? items.remove(currentIndex) : null;
		Collections.shuffle(items);
		if (current != null) {
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * Moves the cursor back one. Before the first track it wraps to the last when repeat is on, else
	 * stays on the first.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int index = currentIndex - 1;
		if (index < 0) {
			index = repeatMode != RepeatMode.OFF ? items.size() - 1 : 0;
		}
		currentIndex = index;
	}

	/**
	 * Moves the cursor on one. ONE_TRACK repeats the current track when it ends (AUTOMATIC). After the last
	 * track it wraps to the first when repeat is on; with repeat off a manual next stays on the last
	 * track and the end of the last track leaves no current track (-1).
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty() || reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int index = currentIndex + 1;
		if (index >= items.size()) {
			index = repeatMode != RepeatMode.OFF ? 0 : reason == AdvanceReason.MANUAL ? items.size() - 1 : -1;
		}
		currentIndex = index;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The saved form of the list; PlaylistExpander.build copies through it too.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject().put("id", id).put("name", name).put("currentIndex", currentIndex)
				.put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
		json.put("formatVersion", formatVersion).put("expanded", expanded).put("priority", priority).put("imageUrl", imageUrl)
				.put("artist", artist).put("artworkUrl", artworkUrl).put("album", album).put("genre", genre)
				.put("author", author).put("description", description).put("link", link).put("singles", singles)
				.put("repeatListCount", repeatListCount).put("repeatTrackCount", repeatTrackCount).put("shuffled", shuffled)
				.put("artwork", artwork).put("copyright", copyright).put("attributes", attributes).put("options", options)
				.put("metadata", metadata).put("properties", properties).put("files", files).put("titles", titles)
				.put("descriptions", descriptions).put("trackTypes", trackTypes);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(item.toJson());
		}
		return json.put("tracks", tracks);
	}

	/**
	 * Fills folder from the name.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		if (playlist.name != null && playlist.name.indexOf('/') > 0) {
			playlist.folder = playlist.name.substring(0, playlist.name.indexOf('/'));
		}
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.formatVersion = json.optString("formatVersion", null);
		playlist.expanded = json.optString("expanded", null);
		playlist.priority = json.optString("priority", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.artist = json.optString("artist", null);
		playlist.artworkUrl = json.optString("artworkUrl", null);
		playlist.album = json.optString("album", null);
		playlist.genre = json.optString("genre", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.link = json.optString("link", null);
		playlist.singles = json.optString("singles", null);
		playlist.repeatListCount = json.optString("repeatListCount", null);
		playlist.repeatTrackCount = json.optString("repeatTrackCount", null);
		playlist.shuffled = json.optString("shuffled", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.copyright = json.optString("copyright", null);
		playlist.attributes = json.optString("attributes", null);
		playlist.options = json.optString("options", null);
		playlist.metadata = json.optString("metadata", null);
		playlist.properties = json.optString("properties", null);
		playlist.files = json.optString("files", null);
		playlist.titles = json.optString("titles", null);
		playlist.descriptions = json.optString("descriptions", null);
		playlist.trackTypes = json.optString("trackTypes", null);
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			playlist.items.add(new AudioItem(tracks.getJSONObject(i)));
		}
		return playlist;
	}

	/**
	 * Keeps one playlist in a JSON file of the app's files folder; the file's time is its save time. Every call
	 * runs on a manager's worker thread; cancelMode is set from the main thread.
	 */
	public static class PlaylistLoader {

		public enum LoadCancelMode { CANCEL }

		/**
		 * CANCEL stops a load between reads; null means not cancelled.
		 */
		public volatile LoadCancelMode cancelMode;
		/**
		 * When the file just loaded was saved (its modification time), in ms since the epoch.
		 */
		public long savedAtMillis;
		private final Playlist playlist;
		private Playlist loaded;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		/**
		 * A loader that saves the given list.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time. A missing file throws FileNotFoundException; a cancel or content
		 * that is no playlist returns with isCancelled or hasFailed set.
		 */
		public void load(Context context, String fileName) throws IOException {
			loading = true;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
				try {
					StringBuilder text = new StringBuilder();
					char[] buffer = new char[4096];
					for (int count; (count = reader.read(buffer)) != -1; ) {
						if (isCancelled()) {
							return;
						}
						text.append(buffer, 0, count);
					}
					savedAtMillis = context.getFileStreamPath(fileName).lastModified();
					loaded = fromJson(new JSONObject(text.toString()));
				} catch (JSONException e) {
					failed = true;
				} finally {
					reader.close();
				}
			} finally {
				loading = false;
			}
		}

		/**
		 * The list that load read.
		 */
		public Playlist createPlaylist(Context context) {
			return loaded;
		}

		/**
		 * Writes the list.
		 */
		public void save(Context context, String fileName) throws IOException {
			saving = true;
			try {
				String text = playlist.toJson().toString();
				Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(text);
				} finally {
					writer.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == LoadCancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}
	}

	/**
	 * Builds a playlist: on a screen from its four resource arrays, in a manager from the arrays it was
	 * sent, where cancel() from the main thread stops addTracks. The arrays are parallel: entry i of each
	 * describes track i.
	 */
	public static class PlaylistExpander extends Playlist {
		public PlaylistSource source;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/**
		 * The id defaults to the screen's class name.
		 */
		public PlaylistExpander(Context context) {
			id = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * A new playlist with everything set here, or null if it cannot be made.
		 */
		public Playlist build() {
			try {
				return fromJson(toJson());
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Not started yet.
		 */
		public boolean isPending() {
			return !started;
		}

		/**
		 * Inside addTracks.
		 */
		public boolean isRunning() {
			return running;
		}
	}
}
