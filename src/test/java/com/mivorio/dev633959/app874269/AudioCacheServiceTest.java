/*
 * Robolectric tests that drive AudioCacheService through its intents and public methods against a
 * loopback HttpServer, checking the files written, the cache records, the foreground state and the
 * order of local broadcasts. setUp starts the server and registers one receiver that logs every
 * FileDownloader and AudioCache broadcast into received, which actions and last read back. Started
 * services run either one job at a time through runStartedServices, or as queued intents on one
 * live FileDownloader where a cancel must reach a running job. The release latch holds back the
 * second part of the slow response until a test or tearDown counts it down.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService and FileDownloader against a loopback HTTP server. The services the program
 * starts are run as the system would: each IntentService's job in turn, then the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name the services use; actions strips it, so the log reads
	 * as, say, FileDownloader.broadcast.PROGRESS.
	 */
	private static final String P = "com.mivorio.dev633959.app874269.";
	/**
	 * 3 << 20 is 3,145,728 bytes. setUp refills it from Random(7) each time, so every test
	 * compares files against the same content, and both 2.5 MiB parts of the slow response fit
	 * inside it.
	 */
	private static final byte[] BODY = new byte[3 << 20];
	/**
	 * Counted down once, by a test or by tearDown; until then send holds the slow response after
	 * its first part.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Filled on the main looper in delivery order, so it only grows when a test idles that looper.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		new Random(7).nextBytes(BODY);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", BODY.length, BODY.length));
		// Declares six bytes with an HTML type under an audio file name; the error test looks for
		// text/html in the message.
		server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", 6, 6));
		// Sends 5 MiB, but waits after the first 2.5 MiB until the test releases it.
		server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", 5 << 20, 5 << 19));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent carrying CATEGORY_DEFAULT matches only a filter that lists it, so without this
		// line such broadcasts would not be logged.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Their receivers would otherwise stay in the shared LocalBroadcastManager.
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		// Wakes any handler still waiting in send, so it finishes the body instead of holding on
		// for its ten-second timeout while the server stops.
		release.countDown();
		server.stop(0);
		// Static cache maps outlive a test, so null is put under every file name the tests use
		// before the next test starts.
		for (String name : new String[] {"audio_cache.dat", "Audio448352_cache.dat", "other.dat", "backup.dat"}) {
			AudioCacheService.putCacheMap(name, null);
		}
	}

	/**
	 * Declares length bytes, writes and flushes the first ones, then, if more are due, waits up to
	 * ten seconds for release and writes the rest again from the start of BODY. For slow.mp3 that
	 * is 2,621,440 bytes, a wait, then another 2,621,440. On a timeout the body closes short of
	 * its declared length, and an IOException from a client that hung up is ignored.
	 */
	private void send(HttpExchange exchange, String type, int length, int first) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(BODY, 0, first);
			out.flush();
			if (first < length && release.await(10, TimeUnit.SECONDS)) {
				out.write(BODY, 0, length - first);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/**
	 * Builds and creates the service and records its controller so that tearDown destroys it.
	 */
	private ServiceController<AudioCacheService> cacheService(Intent intent) {
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create();
		services.add(service);
		return service;
	}

	private static Intent download(String uri) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			actions.add(intent.getAction().substring(P.length()));
		}
		return actions;
	}

	/**
	 * Returns the latest intent whose action is P plus the given suffix, or null when none came;
	 * later matches replace earlier ones.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			found = intent.getAction().equals(P + action) ? intent : found;
		}
		return found;
	}

	/** Runs every service started so far, and those they start, one job after the other. */
	private void runStartedServices() throws Exception {
		// onHandleIntent is protected, so it is reached by reflection and called on the test
		// thread; each job then finishes before the next one starts.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Each call pops the next queued start; services that a job starts are queued behind it
		// and run by this same loop until the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			ServiceController<? extends IntentService> service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
			handle.invoke(service.get(), intent);
			service.destroy();
			// Delivers the local broadcasts the job posted, so received is up to date before the
			// next job.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Hands the downloads started so far to one FileDownloader, whose worker runs them in turn. */
	private ServiceController<FileDownloader> downloader() {
		// Starts are fed in queue order with start ids 1, 2 and so on; queued starts of other
		// services are taken off the queue and dropped.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		int startId = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
				downloader.withIntent(intent).startCommand(0, ++startId);
			}
		}
		return downloader;
	}

	/**
	 * Polls every 10 ms for up to ten seconds, idling the main looper before each check so
	 * broadcasts posted from a worker thread reach received.
	 */
	private void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.call(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadIntentFetchesTheFileIntoTheCacheFolder() throws Exception {
		String song = base + "/song.mp3";
		ServiceController<AudioCacheService> controller = cacheService(download(song)).startCommand(0, 1);
		AudioCacheService service = controller.get();
		runStartedServices();

		File file = new File(service.getCachePath(song));
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		CacheItem item = service.getCacheItem(song);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(file.getPath(), service.getCachedFilePath(item.fileName));
		assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		Intent progress = last("FileDownloader.broadcast.PROGRESS");
		assertEquals(BODY.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		// 2 << 20 is 2 MiB, so the progress event came after most of the 3 MiB body.
		assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 << 20);
		// Exactly this order: the downloader's three broadcasts, with one progress among them,
		// then the cache service's two.
		assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
				"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), actions());
		// The last download ended, so the service left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, the file is already there: nothing is fetched and the service stays out of the foreground.
		controller.withIntent(download(song)).startCommand(0, 2);
		assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		// So the next download that ends takes it out of the foreground again.
		controller.withIntent(download(song + "?again")).startCommand(0, 3);
		assertFalse(shadowOf(service).isForegroundStopped());
		runStartedServices();
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cacheMapIsSavedToItsFileAndLoadedBackByANewService() throws Exception {
		String song = base + "/song.mp3";
		// The load job that setCurrentFile queues is run before the download starts.
		ServiceController<AudioCacheService> first = cacheService(null);
		first.get().setCurrentFile("audio_cache.dat");
		runStartedServices();
		first.get().download(song);
		runStartedServices();
		String path = first.get().getCachePath(song);
		assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
		first.destroy();
		// Dropping the static map makes the second service read audio_cache.dat from storage.
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		AudioCacheService second = cacheService(null).get();
		second.setCurrentFile("audio_cache.dat");
		// Not registered until its queued load job has run.
		assertFalse(second.isRegistered(song));
		runStartedServices();
		assertTrue(second.isInCache(song));
		assertEquals(path, second.getCachePath(song));
		assertEquals("audio_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
	}

	@Test
	public void saveCacheAndLoadCacheIntentsWriteAndReadTheMapInTheForegroundOfADownload() throws Exception {
		String song = base + "/song.mp3";
		ServiceController<AudioCacheService> first = cacheService(null);
		first.get().setCurrentFile("audio_cache.dat");
		runStartedServices();
		first.get().download(song);
		// While the download is pending, the service is in the foreground with a notification on
		// the audio_cache channel.
		assertEquals("audio_cache", shadowOf(first.get()).getLastForegroundNotification().getChannelId());
		assertFalse(shadowOf(first.get()).isForegroundStopped());
		runStartedServices();
		// A second service takes a file that does not exist yet.
		ServiceController<AudioCacheService> second = cacheService(null);
		second.get().setCurrentFile("backup.dat");
		runStartedServices();

		// SAVE_CACHE with a file name writes the first service's map, which holds the song, to
		// backup.dat.
		first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "backup.dat")).startCommand(0, 1);
		runStartedServices();
		assertEquals("backup.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// Saved since the last change: only if changed, nothing is saved.
		first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
		assertNull(shadowOf(app).getNextStartedService());

		assertFalse(second.get().isInCache(song));
		// LOAD_CACHE rereads the second service's own file, which now holds the song.
		second.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")).startCommand(0, 1);
		runStartedServices();
		assertTrue(second.get().isInCache(song));
		assertEquals("backup.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
	}

	@Test
	public void requestLoadMergesAScreenFileAndDeletesIt() throws Exception {
		String song = base + "/song.mp3";
		ServiceController<AudioCacheService> first = cacheService(null);
		first.get().setCurrentFile("Audio448352_cache.dat");
		first.get().download(song);
		runStartedServices();
		first.destroy();
		AudioCacheService.putCacheMap("Audio448352_cache.dat", null);

		AudioCacheService second = cacheService(null).get();
		second.setCurrentFile("audio_cache.dat");
		// Asks for the screen's file to be merged into the current map; the merged record then
		// also shows in the static map for audio_cache.dat.
		second.requestLoad("Audio448352_cache.dat");
		runStartedServices();
		assertTrue(second.isInCache(song));
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(song));
		// The file goes away asynchronously, so the test polls for it.
		waitFor(() -> !app.getFileStreamPath("Audio448352_cache.dat").exists());
		// Merged away, the file is not asked for again.
		second.requestLoad("Audio448352_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		String song = base + "/song.mp3";
		AudioCacheService service = cacheService(null).get();
		// The download is started while other.dat is current, and the current file changes before
		// it runs.
		service.setCurrentFile("other.dat");
		service.download(song);
		service.setCurrentFile("audio_cache.dat");
		runStartedServices();
		// The finished download is not put into audio_cache.dat's map, yet it is still broadcast
		// and still ends the foreground.
		assertFalse(service.isRegistered(song));
		assertEquals(song, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// With other.dat's static map dropped, switching back reloads it from storage, where the
		// download was recorded.
		AudioCacheService.putCacheMap("other.dat", null);
		service.setCurrentFile("other.dat");
		runStartedServices();
		assertTrue(service.isInCache(song));
		assertTrue(new File(service.getCachePath(song)).exists());
	}

	@Test
	public void deleteIntentRemovesTheFileAndTheRecord() throws Exception {
		String song = base + "/song.mp3";
		ServiceController<AudioCacheService> controller = cacheService(download(song)).startCommand(0, 1);
		runStartedServices();
		AudioCacheService service = controller.get();
		File file = new File(service.getCachePath(song));
		assertTrue(file.exists());

		controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", song)).startCommand(0, 2);
		// Deletion has not finished when startCommand returns, so the test waits for the DELETED
		// broadcast.
		waitFor(() -> actions().contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isInCache(song));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(song).state);
		assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String slow = base + "/slow.mp3";
		AudioCacheService service = cacheService(download(slow)).startCommand(0, 1).get();
		// The FileDownloader is built from the queued intent and runs on its own worker, so it
		// stays blocked inside the slow body.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Progress means the first 2.5 MiB has arrived and the partial file exists while the
		// server waits on release.
		waitFor(() -> actions().contains("FileDownloader.broadcast.PROGRESS"));
		File file = new File(service.getCachePath(slow));
		assertTrue(file.exists());

		// cancelDownload queues a cancel intent for the downloader, which is delivered as its
		// second start.
		service.cancelDownload(slow);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		// Wait until the downloader's worker has handled both intents.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(downloader.get())).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(actions().toString(), actions().contains("FileDownloader.broadcast.DOWNLOADED"));
		assertFalse(actions().toString(), actions().contains("AudioCache.broadcast.ERROR"));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
	}

	@Test
	public void cancelOfTheRunningDownloadLeavesTheQueuedOnes() throws Exception {
		String slow = base + "/slow.mp3";
		String song = base + "/song.mp3";
		AudioCacheService service = cacheService(null).get();
		// Both downloads go to one downloader: slow runs first and song waits in its queue.
		service.download(slow);
		service.download(song);
		ServiceController<FileDownloader> downloader = downloader();
		waitFor(() -> actions().contains("FileDownloader.broadcast.PROGRESS"));

		service.cancelDownload(slow);
		// Start id 3 follows the two that downloader handed out.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		// The system destroys a service that stopped itself, and with it the jobs still queued.
		if (shadowOf(downloader.get()).isStoppedBySelf()) {
			downloader.destroy();
		}
		release.countDown();
		// The queued song still downloads in full after the running slow one is cancelled.
		waitFor(() -> actions().contains("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(song, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(service.getCachePath(song)).toPath()));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedAndCancelledDownloadsOfAnotherCacheFileEndTheirCount() throws Exception {
		String missing = base + "/missing.mp3";
		String slow = base + "/slow.mp3";
		AudioCacheService service = cacheService(null).get();
		service.setCurrentFile("other.dat");
		// Both downloads are counted against other.dat, and audio_cache.dat becomes current before
		// they run.
		service.download(missing);
		service.download(slow);
		service.setCurrentFile("audio_cache.dat");
		ServiceController<FileDownloader> downloader = downloader();
		// The missing file has failed by the time the slow one makes progress.
		waitFor(() -> actions().contains("FileDownloader.broadcast.PROGRESS"));
		// The failed download no longer counts as downloading, but the foreground holds while slow
		// runs.
		assertFalse(service.isDownloading(missing));
		assertFalse(shadowOf(service).isForegroundStopped());

		// A CANCEL sent straight to the downloader, without the cache service asking for it.
		downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", slow)).startCommand(0, 3);
		release.countDown();
		waitFor(() -> actions().contains("FileDownloader.broadcast.CANCELLED"));
		assertFalse(service.isDownloading(slow));
		// Once both downloads have ended, the service leaves the foreground, and slow is not in
		// the current file's map.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.isRegistered(slow));
	}

	@Test
	public void downloadStartedBeforeTheFirstCacheFileIsKeptInIt() throws Exception {
		String song = base + "/song.mp3";
		// The download starts before any cache file is set; the file set afterwards still receives
		// the record.
		AudioCacheService service = cacheService(download(song)).startCommand(0, 1).get();
		service.setCurrentFile("audio_cache.dat");
		runStartedServices();
		assertTrue(service.isInCache(song));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void notFoundAndUnacceptableTypeEndInTheErrorBroadcast() throws Exception {
		ServiceController<AudioCacheService> controller = cacheService(null);
		// missing.mp3 has no handler on the server, so it gets a 404; page.mp3 gets an HTML type.
		for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
			// Cleared on each round so that last reads only this URI's broadcasts.
			received.clear();
			controller.withIntent(download(uri)).startCommand(0, 1);
			runStartedServices();
			String message = last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(uri.endsWith("page.mp3") ? "text/html" : "404"));
			// The cache service passes the downloader's message on unchanged, marks the record
			// ERROR and leaves no file.
			assertEquals(message, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
			assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(uri).state);
			assertFalse(new File(controller.get().getCachePath(uri)).exists());
			assertFalse(actions().contains("FileDownloader.broadcast.DOWNLOADED"));
		}
	}
}
