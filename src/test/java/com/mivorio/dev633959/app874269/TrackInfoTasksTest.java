/*
 * Checks that AssetInfoTask and RemoteInfoLoader hand the tags read by Robolectric's shadow
 * MediaMetadataRetriever to a TrackInfoListener. Metadata is registered per data source before a
 * task runs, and finish lets the task complete before the collected results are checked.
 */
package com.mivorio.dev633959.app874269;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<TrackInfo> results = new ArrayList<>();
	/**
	 * Appends each delivered result, null included, so results keeps the order in which tasks
	 * finished.
	 */
	private final TrackInfoListener listener = results::add;

	private static void finish(final AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to ten seconds for the background work and rethrows anything it threw.
		task.get(10, TimeUnit.SECONDS);
		// Runs the work queued on the main looper, where AsyncTask delivers the result to the
		// listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAssetsTagsReachTheListener() throws Exception {
		final File file = folder.newFile("tracks.bin");
		// Sixty-four zero bytes, so the range from offset 16 through 16 + 32 = 48 lies inside the
		// file.
		Files.write(file.toPath(), new byte[64]);
		final ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		final AssetFileDescriptor asset = new AssetFileDescriptor(parcel, 16, 32);
		// The metadata is keyed by the asset's descriptor, offset 16 and length 32, so the tags
		// are found only if the task reads exactly the asset's range.
		final DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

		finish(new AssetInfoTask(listener).execute(asset));

		assertEquals(1, results.size());
		assertEquals("Song", results.get(0).title);
		assertEquals("Band", results.get(0).artist);
		assertEquals("Record", results.get(0).album);
		assertEquals("1999", results.get(0).year);
		// The task owns the descriptor that the screen opened.
		assertFalse(parcel.getFileDescriptor().valid());
	}

	@Test
	public void aRemoteFilesTagsReachTheListenerAndAnUnreadableOneGivesNull() throws Exception {
		final String url = "http://localhost:8080/music/song.mp3";
		final String broken = "http://localhost:8080/music/broken.mp3";
		// No title is registered, which is why the first result's title is expected to be null.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
		// Reading this source throws, and that case must reach the listener as null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

		finish(new RemoteInfoLoader(listener).execute(url));
		// Each task finishes before the next starts, so results index 0 is the readable file and
		// index 1 the broken one.
		finish(new RemoteInfoLoader(listener).execute(broken));

		assertEquals(2, results.size());
		assertNull(results.get(0).title);
		assertEquals("Band", results.get(0).artist);
		assertEquals("Record", results.get(0).album);
		assertEquals("1999", results.get(0).year);
		assertNull(results.get(1));
	}
}
