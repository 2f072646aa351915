/*
 * Downloads a URI to a file path on the IntentService worker thread, one request at a time in
 * arrival order, and reports each stage as a local broadcast that carries the request's own
 * extras. Cancel intents are acted on in onStartCommand on the main thread: they flag the running
 * download through the shared volatile fields and the current ProgressCallback, or they are stored
 * in queuedCancels until that URI's turn comes in onHandleIntent. The fields fromUri, timestamp,
 * cancelled and callback are written by the worker thread and read by the main thread.
 */
package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

	/**
	 * Sent with EXTRA_FROM_URI, where a null URI means any download, and an optional
	 * EXTRA_TIMESTAMP, where 0 means any request time.
	 */
	public static final String ACTION_CANCEL =
		"com.mivorio.dev844351.app1016293.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING =
		"com.mivorio.dev844351.app1016293.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
		"com.mivorio.dev844351.app1016293.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED =
		"com.mivorio.dev844351.app1016293.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS =
		"com.mivorio.dev844351.app1016293.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev844351.app1016293.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_FROM_URI =
		"com.mivorio.dev844351.app1016293.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP =
		"com.mivorio.dev844351.app1016293.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH =
		"com.mivorio.dev844351.app1016293.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES =
		"com.mivorio.dev844351.app1016293.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
		"com.mivorio.dev844351.app1016293.extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER =
		"com.mivorio.dev844351.app1016293.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE =
		"com.mivorio.dev844351.app1016293.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.mivorio.dev844351.app1016293.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE =
		"com.mivorio.dev844351.app1016293.extra.ERROR_MESSAGE";

	/**
	 * Set in onCreate, and every send method uses it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * fromUri and timestamp describe the download now on the worker thread, and onStartCommand
	 * matches cancels against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/** Cancels of downloads still in the queue: their timestamps by URI, for their turn. */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
	/**
	 * A new callback is made for each download, so setting its cancelled flag stops only that one
	 * transfer.
	 */
	volatile ProgressCallback callback;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true; // stop any download in progress
		if (callback != null) {
			callback.cancelled = true; // stop any download in progress
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
				// A cancel that is older than the running request is meant for an earlier download
				// of the same URI; for example, with a running timestamp of 500, a cancel at 400
				// is ignored, one at 500 or 600 applies, and 0 on either side always applies.
				final boolean validTimestamps = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running; an empty URI never matches. A cancel of
				// another URI is kept for that download's turn in the queue.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamps)) {
					cancelled = true; // stop any download in progress
					if (callback != null) {
						callback.cancelled = true; // stop any download in progress
					}
				} else if (fromUri.length() > 0) {
					// A later cancel for the same URI replaces the stored timestamp; a same-URI
					// cancel that fails the timestamp test also lands here, for a later queued
					// download.
					queuedCancels.put(fromUri, timestamp);
				}
			}
		}
		// The cancel intent is still passed on to the base class, like any other intent, so the
		// service stops in turn when the queue is empty; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, after every intent queued before this one.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Handled in onStartCommand; the downloads queued before it have had their turn.
			if (intent.getStringExtra(EXTRA_FROM_URI) != null) {
				// Removing the entry stops this cancel from reaching a download of the same URI
				// that was queued after it.
				queuedCancels.remove(intent.getStringExtra(EXTRA_FROM_URI));
			}
			return;
		}
		// Without this reset, a cancel flag left over from the previous request would stop this
		// download.
		cancelled = false; // a cancel reaches only the download it was meant for
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
		// A download cancelled while it waited in the queue ends here, with the same timestamp
		// rule as a running one.
		final Long cancel = fromUri != null ? queuedCancels.remove(fromUri) : null;
		// For example, a stored cancel of 300 against a download timestamp of 500 does not apply,
		// and the download goes ahead; the entry is removed either way.
		if (cancel != null && (cancel == 0 || timestamp == 0 || cancel >= timestamp)) {
			sendCancelled(fromUri, intent);
			return;
		}
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the extra is missing, an existing file is downloaded again.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			sendError(
					fromUri,
					getString(R.string.error_invalid_parameters),
					intent);
			return;
		}
		final File file = download(fromUri, toPath, acceptHeader, unacceptable, overwrite, intent);
		// The flag is checked before the success broadcast, because download still returns the
		// target file when the transfer was cut short by a cancel.
		if (cancelled) {
			sendCancelled(fromUri, intent);
			return;
		}
		// A null file means an IOException, which download has already broadcast as an error.
		if (file != null) {
			// send downloaded broadcast
			sendDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * If toPath is an existing directory, the file name is guessed from the URI; the
	 * IllegalArgumentException thrown when no name can be guessed is not caught here or in
	 * onHandleIntent.
	 */
	private File download(String fromUri, String toPath, String acceptHeader,
		Collection<String> unacceptableMimeTypes,
		boolean overwrite, Intent intent) {
		File toFile = null;
		if (fromUri != null && toPath != null) {
			toFile = new File(toPath);
			if (toFile.isDirectory()) {
				File dir = toFile;
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename != null) {
					toFile = new File(dir, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			if (!overwrite) {
				if (toFile.exists()) {
					// No downloading broadcast is sent on this path, but onHandleIntent still
					// sends downloaded for the existing file.
					return toFile; // without going through the motions, which is okay
				}
			}
			final WifiManager wifiman = (WifiManager)
				getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifilock = wifiman.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Mivorio-FileDownloader");
			try {
				if (wifilock != null) {
					// Without reference counting, the single release in the finally block frees
					// the lock; if acquire fails, the error is only logged and the download goes
					// on without the lock.
					wifilock.setReferenceCounted(false);
					try {
						wifilock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				// send downloading broadcast
				sendDownloading(fromUri, toFile.getAbsolutePath(), intent);
				// The callback is stored before the transfer starts, so a cancel that arrives
				// during the transfer can flag it; the copied intent gives progress broadcasts the
				// request's extras.
				callback = new ProgressCallback(fromUri, new Intent(intent));
				UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), intent);
			} finally {
				// The lock is released after success, after an IOException, or when any other
				// exception leaves the method.
				if (wifilock != null && wifilock.isHeld()) {
					wifilock.release();
				}
			}
		}
		// failed or invalid parameters; any error has already been broadcast
		return null;
	}

	/**
	 * Each send method copies the request's extras first, then puts FROM_URI, and TO_PATH or the
	 * error message, on top, so receivers can match a broadcast to their own request.
	 */
	private void sendDownloading(String fromUri, String toPath, Intent intent) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_DOWNLOADING);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			b.putExtras(intent.getExtras());
		}
		b.putExtra(EXTRA_FROM_URI, fromUri);
		b.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(b);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent intent) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_DOWNLOADED);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			b.putExtras(intent.getExtras());
		}
		b.putExtra(EXTRA_FROM_URI, fromUri);
		b.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(b);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			b.putExtras(intent.getExtras());
		}
		b.putExtra(EXTRA_FROM_URI, fromUri);
		// The message is null when the IOException has no message.
		b.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		this.broadcastManager.sendBroadcast(b);
	}

	private void sendCancelled(String fromUri, Intent intent) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_CANCELLED);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			b.putExtras(intent.getExtras());
		}
		b.putExtra(EXTRA_FROM_URI, fromUri);
		this.broadcastManager.sendBroadcast(b);
	}

	final class ProgressCallback implements UrlDownloader.Listener
	{
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean cancelled;

		ProgressCallback(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int chunkSize() {
			// The chunk size is 5% of the total, but at least 2 MiB; for example, 100 MiB gives 5
			// MiB, while 10 MiB gives 0.5 MiB and is raised to 2 MiB, as is a total that is still
			// 0.
			return Math.max((int)((double)totalBytes * 0.05),(1024 * 1024 * 2));
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				final String fromUri = this.fromUri;
				final long totalBytes = this.totalBytes;
				final Intent sourceIntent = this.sourceIntent;
				final Intent b = new Intent();
				b.setAction(BROADCAST_PROGRESS);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					b.putExtras(sourceIntent.getExtras());
				}
				b.putExtra(EXTRA_FROM_URI, fromUri);
				b.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				b.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(b);
			}
			return cancelled;
		}
	}
}
