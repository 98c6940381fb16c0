/*
 * Runs queued download requests on the IntentService worker thread and reports each stage as a
 * local broadcast. onStartCommand reads cancel requests on the calling thread and sets the shared
 * volatile flags. onHandleIntent records the current URI and timestamp, calls downloadFile, and
 * then broadcasts CANCELLED, DOWNLOADED or nothing further, depending on the flag and the returned
 * file. downloadFile holds a Wi-Fi lock for the transfer and hands a ProgressListener to
 * HttpDownloader. Every broadcast copies the request's extras and adds the source URI, so
 * receivers can match it to their request.
 */
package com.mivorio.dev633959.app874269;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * URI and timestamp of the job being handled, read from another thread by onStartCommand to
	 * decide whether a cancel request targets this job.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, cleared at the start of each job, and checked
	 * after downloadFile returns.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the current download, replaced for each job; the cancel paths also set its own
	 * flag so the running transfer sees it through onProgress.
	 */
	volatile ProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableTypes, boolean overwrite, Intent requestIntent) {
		if ((fromUri != null) && (toPath != null)) {
			File file = new File(toPath);
			// For a directory target the name is guessed from the URI and appended; the
			// IllegalArgumentException is not caught here or in onHandleIntent.
			if (file.isDirectory()) {
				// determine file name
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null) {
					file = new File(file, fileName);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// With overwrite false and an existing file, nothing is fetched and the existing file
			// is returned, which onHandleIntent then reports as DOWNLOADED.
			if (overwrite || !file.exists()) {
				final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference counted, so a single release fully drops the lock.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							// A failed acquire is only logged, and the download goes ahead without
							// the lock.
							e.printStackTrace();
						}
					}

					try {
						String targetPath = file.getAbsolutePath();

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (requestIntent != null) {
							broadcastIntent.putExtras(requestIntent.getExtras());
						}
						broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", targetPath);
						broadcastManager.sendBroadcast(broadcastIntent);

						// Stored in the field before the transfer starts, so onStartCommand or
						// onDestroy can flag this listener while HttpDownloader runs.
						listener = new ProgressListener(fromUri, new Intent(requestIntent));
						HttpDownloader.download(fromUri, file, accept, unacceptableTypes, listener);
						return file;
					} catch (IOException e) {
						e.printStackTrace();

						// On I/O failure the error is broadcast here and null is returned, so no
						// DOWNLOADED broadcast follows; CANCELLED can still follow if the flag was
						// set.
						broadcastError(fromUri, e.getMessage(), requestIntent);
					}
				} finally {
					// Runs on every exit path, including the return and exceptions.
					if (wifiLock != null) {
						if (wifiLock.isHeld()) {
							wifiLock.release();
						}
					}
				}
			} else {
				// return existing file
				return file;
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents reach this queue because onStartCommand passes them on, but they were
		// already acted on there.
		if ("com.mivorio.dev633959.app874269.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// A cancel of the job before this one must not carry over to it.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev633959.app874269.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev633959.app874269.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev633959.app874269.extra.OVERWRITE", true);

		if ((fromUri != null) && (toPath != null)) {
			File file = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);

			// Cancellation is checked first, so a job cancelled late reports CANCELLED even when a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				String savedPath = file.getAbsolutePath();

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.TO_PATH", savedPath);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			// Sent when the URI or the target path extra is missing.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev633959.app874269.FileDownloader.action.CANCEL")) {
				final String requestUriString = intent.getStringExtra("com.mivorio.dev633959.app874269.extra.FROM_URI");
				final long requestTimestamp = intent.getLongExtra("com.mivorio.dev633959.app874269.extra.TIMESTAMP", 0);
				// A zero timestamp on either side always matches; otherwise, with a current job
				// stamped 500, a cancel stamped 400 is ignored and one stamped 500 or more
				// applies.
				final boolean newIntent = (requestTimestamp == 0) || (timestamp == 0) || (requestTimestamp >= timestamp);
				// A null URI cancels whatever is running, an empty URI never cancels, and any
				// other URI must equal the current job's URI.
				if ((requestUriString == null) || ((requestUriString.length() > 0) && requestUriString.equals(fromUri) && newIntent)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
				}
			}
		}

		// Cancel intents are also handed to super, which queues them; onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements HttpDownloader.DownloadCallback {
		private String fromUri;
		private Intent requestIntent;

		volatile boolean cancelled;
		private long totalBytes;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getUpdateThreshold() {
			// Threshold is the larger of 5% of the total and 2 MiB: for 100 MiB that is 5 MiB, and
			// for 10 MiB (5% is 512 KiB) it stays 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no PROGRESS broadcasts are sent, and returning the flag tells
			// HttpDownloader about the cancel on each progress callback.
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev633959.app874269.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					broadcastIntent.putExtras(requestIntent.getExtras());
				}
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.PROGRESS_BYTES", progressBytes);
				broadcastIntent.putExtra("com.mivorio.dev633959.app874269.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called totalBytes is 0, so the threshold is 2 MiB and broadcasts
			// report a total of 0.
			this.totalBytes = totalBytes;
		}
	}
}
