package com.mivorio.dev633959.app874269;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for the screens under Robolectric: launches them from their launcher entries,
 * binds the real AudioService, runs the services they start, stands in for the device's player with
 * ShadowMediaPlayer, and serves the remote and live tracks (and the live stream's /7.html) on loopback.
 */
final class ScreenHost implements Closeable {
	static final String P = "com.mivorio.dev633959.app874269.";
	/** The port the screens' remote and live URLs name (http://localhost:8633/...). */
	static final int PORT = 8633;
	/** Every track plays this long, in ms. */
	static final int DURATION = 5000;
	/** The status line the live streams' server gives in /7.html. */
	static final String STATUS_LINE = "12,1,40,100,9,128,Evening News, Part 2";
	/** Whether the live streams' server has its /7.html; without it the page answers 404. */
	volatile boolean statusPage = true;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final ServiceController<AudioService> audioController;
	private final HttpServer server;
	private final Map<Class<?>, Service> services = new HashMap<>();

	ScreenHost() throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		byte[] sample = null;
		// Robolectric lists each asset under the root by its path, "Audio448352/bell.ogg".
		for (String path : app.getAssets().list("")) {
			if (!path.startsWith("Audio")) {
				continue;
			}
			String folder = path.substring(0, path.indexOf('/'));
			AssetFileDescriptor asset = app.getAssets().openFd(path);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
					asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			asset.close();
			if (sample == null) {
				sample = read(app.getAssets().open(path));
			}
			String base = "http://localhost:" + PORT + "/" + folder + "/";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "remote.ogg"),
					new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
			// The shadow ends a track at its last event: a live stream's comes never.
			live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "live"), live);
		}
		final byte[] audio = sample;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/7.html") && !statusPage) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = path.equals("/7.html")
					? ("<html><body>" + STATUS_LINE + "</body></html>").getBytes("UTF-8") : audio;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/7.html") ? "text/html" : "audio/ogg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audioController = Robolectric.buildService(AudioService.class, start).create();
		audioService = audioController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(start));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** The class names of the app's MAIN/LAUNCHER activities, as the launcher finds them. */
	List<String> launcherScreens() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> screens = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			screens.add(info.activityInfo.name);
		}
		return screens;
	}

	/** Starts a screen as its launcher entry does, then runs what it starts. */
	@SuppressWarnings("unchecked")
	ActivityController<Activity> launch(String screen) throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen);
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(screen), intent).setup();
		run();
		return controller;
	}

	/**
	 * Runs the main looper and every service started meanwhile, until none is left: AudioService's commands
	 * go to the bound instance, an IntentService handles its intent on a new instance, any other service
	 * keeps one instance.
	 */
	void run() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				break;
			}
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (type == AudioService.class) {
					audioService.onStartCommand(intent, 0, 1);
				} else if (IntentService.class.isAssignableFrom(type)) {
					ServiceController<? extends Service> controller =
							Robolectric.buildService(type.asSubclass(Service.class), intent).create();
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(controller.get(), intent);
					controller.destroy();
				} else {
					Service service = services.get(type);
					if (service == null) {
						service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
						services.put(type, service);
					}
					service.onStartCommand(intent, 0, 1);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		} while (true);
	}

	/** Each row of a screen's track list, as "title | description", bound by the screen's adapter. */
	static List<String> rows(Activity screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		@SuppressWarnings("unchecked")
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows.add(((TextView) holder.itemView.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) holder.itemView.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	@Override
	public void close() {
		server.stop(0);
		for (Service service : services.values()) {
			service.onDestroy();
		}
		audioController.destroy();
	}
}
