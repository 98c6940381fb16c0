/*
 * Tests HtmlFetchTask against a loopback HttpServer that answers only /7.html, so a parsed result
 * shows the task derived that page from the stream URL. fetch() runs the task, waits up to ten
 * seconds for its background part, then idles the main looper so the listener callbacks run.
 * Callbacks are recorded in calls, in order, so one test can check the sequence across three
 * fetches.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
	private final List<String> calls = new ArrayList<>();
	private StreamMetadata result;
	private HttpServer server;

	/**
	 * Serves page as /7.html on loopback the way a SHOUTcast v1 server does: to browsers only, other
	 * agents get the audio. Returns the URL of the stream.
	 */
	private String serve(final String page) throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Only an agent starting with "Mozilla" gets the page; any other agent gets "ICY 200
			// OK", so parsing succeeds only if the task sends a browser-like agent.
			final byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY 200 OK").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Returned under "localhost", with the stream path and trailing semicolon the task must
		// turn into the status page address.
		return "http://localhost:" + server.getAddress().getPort() + "/stream;";
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void fetch(final String url) throws Exception {
		final HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
			@Override
			public void onResult(final StreamMetadata metadata) {
				result = metadata;
				// Compared by identity, so only the shared empty instance is recorded as "empty".
				calls.add(metadata == StreamMetadata.empty() ? "empty" : "status");
			}

			@Override
			public void onError(final String failedUrl, final int code) {
				calls.add(failedUrl + " " + code);
			}
		});
		task.execute(url);
		// The timeout makes a stuck task fail the test instead of hanging it.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPageIntoStreamMetadata() throws Exception {
		fetch(serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "5,1,9,100,4,128,Band - Song, live</body></html>"));
		assertEquals(Arrays.asList("status"), calls);
		assertEquals(5, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(9, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(4, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band - Song, live", result.getSongTitle());
	}

	@Test
	public void aBadPageOrServerGivesTheEmptyResultThenTheUrlAndCode() throws Exception {
		final String malformed = serve("<html><body>No status here</body></html>");
		// Binding and then closing the socket leaves a port where connections are refused.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final String unreachable = "http://localhost:" + closed.getLocalPort() + "/stream";
		closed.close();
		fetch(malformed);
		fetch(unreachable);
		fetch("no url");
		// Each failure gives an empty result first, then onError with its code: -1 for a page
		// without status, -2 for an unreachable server, -3 for text that is not a URL.
		assertEquals(Arrays.asList("empty", malformed + " -1", "empty", unreachable + " -2", "empty", "no url -3"),
				calls);
	}
}
