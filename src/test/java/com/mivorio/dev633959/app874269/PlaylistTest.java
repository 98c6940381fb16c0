/*
 * Unit tests for Playlist's cursor under each repeat and shuffle mode, for how track-type tokens
 * are read, for which resource lists can be expanded, and for an AudioItem's trip through a
 * Parcel. The helpers tracks and at build a list of asset tracks with PlaylistExpander and then
 * set its cursor. Each test builds its own playlist, so the tests share only the Robolectric
 * application context. Robolectric supplies the Context and Parcel classes these need.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Used only to read the resource arrays in the expandability test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * For a count of 3 it yields track0.ogg, track1.ogg and track2.ogg, all typed asset. The same
	 * name array fills addTracks' first three arguments, and the repeat mode is set on the field
	 * after build.
	 */
	private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".ogg";
			types[i] = "asset";
		}
		Playlist playlist = new Playlist.PlaylistExpander("id", "Audio/list").addTracks(files, files, files, types).build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	/**
	 * Returns the same playlist so that it chains with tracks in one expression.
	 */
	private static Playlist at(Playlist playlist, int index) {
		playlist.setCurrentIndex(index);
		return playlist;
	}

	@Test
	public void nextFollowsTheRepeatMode() {
		// At the last index of three under OFF, a manual next stays at 2, but an automatic next
		// leaves the list with no current track (-1).
		Playlist off = at(tracks(3, Playlist.RepeatMode.OFF), 2);
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, off.getCurrentIndex());
		off.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(-1, off.getCurrentIndex());

		// ONE_TRACK repeats only on an automatic advance: index 1 plays again, and a manual next
		// still moves to 2.
		Playlist one = at(tracks(3, Playlist.RepeatMode.ONE_TRACK), 1);
		one.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		// ALL_TRACKS wraps from the last index, 2, back to 0.
		Playlist all = at(tracks(3, Playlist.RepeatMode.ALL_TRACKS), 2);
		all.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void previousStopsAtTheFirstTrackUnlessRepeating() {
		// Under OFF, previous goes from 1 to 0 and then stays at 0. Under ALL_TRACKS, previous
		// from 0 wraps to the last index, 3 - 1 = 2.
		Playlist off = at(tracks(3, Playlist.RepeatMode.OFF), 1);
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		Playlist all = at(tracks(3, Playlist.RepeatMode.ALL_TRACKS), 0);
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndARoundVisitsEveryTrack() {
		Playlist playlist = at(tracks(6, Playlist.RepeatMode.ALL_TRACKS), 4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		AudioItem current = playlist.getCurrentItem();
		playlist.shuffle();
		assertEquals(current, playlist.getCurrentItem());

		// Six automatic advances from track 4 must reach six distinct uris and land back on the
		// starting track, so a shuffled round under ALL_TRACKS is a full cycle.
		Set<String> visited = new HashSet<String>();
		for (int i = 0; i < playlist.size(); i++) {
			visited.add(playlist.getCurrentItem().uri);
			playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		}
		assertEquals(6, visited.size());
		assertEquals(current, playlist.getCurrentItem());
	}

	@Test
	public void onlyAListWithNetworkTracksIsExpandable() {
		// The Audio448356 arrays must not qualify and the Audio448352 arrays must.
		assertFalse(Playlist.isExpandable(context, R.array.Audio448356_track_types, R.array.Audio448356_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio448352_track_types, R.array.Audio448352_track_files));
	}

	@Test
	public void trackTypeTokensAreReadWhateverTheirCase() {
		// The last two arrays are empty arrays of length 3. The type tokens differ only in case
		// from the lowercase tokens that the screens' arrays use.
		Playlist playlist = new Playlist.PlaylistExpander("id", "Audio/list")
				.addTracks(new String[] {"a.ogg", "http://r", "http://l"}, new String[3], new String[3], new String[] {"Asset", "REMOTE", "live"}).build();
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(1).isDownloadable() && playlist.getItem(1).isRemote());
		assertTrue(playlist.getItem(2).type.isLiveStream() && !playlist.getItem(2).isDownloadable());
	}

	@Test
	public void audioItemSurvivesAParcel() throws Exception {
		AudioItem item = new AudioItem(new JSONObject().put("uri", "http://live").put("title", "Live").put("type", "LIVE")
				.put("artist", "Artist").put("album", "Album").put("year", "2024"));
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel to its start; otherwise createFromParcel would read from the end of
		// what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(item, copy);
		// The type and the three metadata fields are checked on their own, apart from equals.
		assertTrue(copy.type.isLiveStream());
		assertEquals("Artist/Album/2024", copy.artist + "/" + copy.album + "/" + copy.year);
	}
}
