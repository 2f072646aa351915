/*
 * Saves one in-memory audio cache map to a private file and reports the result as a local
 * broadcast. Each start intent runs in turn on the IntentService worker thread, under a foreground
 * notification. onHandleIntent looks up the map registered under the requested name, hands it and
 * a fresh file stream to write, and then broadcasts. write is static, so AudioCacheUpdater uses
 * the same record layout.
 */
package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * file in the files folder, and answers SAVED, CANCELLED (no name, or no map under it) or ERROR,
 * each with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED =
		"com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED =
		"com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev844351.app1016293.extra.FILENAME";

	/**
	 * Written first in every file, so a reader can tell which record layout follows.
	 */
	static final int VERSION = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start goes to the foreground before super queues the intent, so the service keeps
		// running while the worker writes.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Only a map already held in memory is saved; nothing is read from disk, so a name with no
		// registered map ends as CANCELLED.
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String action = BROADCAST_CANCELLED;
		if (cacheMap != null) {
			try {
				// MODE_PRIVATE replaces any earlier contents of the file; write closes the stream
				// even when it fails part-way.
				write(cacheMap, openFileOutput(fileName, MODE_PRIVATE));
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		final Intent b = new Intent(action);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is echoed back so that a listener can tell which cache file the answer is
		// about.
		b.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(b);
	}

	/**
	 * The format AudioCacheLoader.read reads: a version, the count, then per entry the URI, file
	 * name, state, downloaded flag and progress. Closes the stream.
	 */
	static void write(AudioCacheMap cacheMap, OutputStream stream) throws IOException {
		final DataOutputStream out = new DataOutputStream(stream);
		try {
			// The count and the entries are written under the map's lock, so code that locks the
			// same map cannot change the items between writing the count and writing the last
			// entry.
			synchronized (cacheMap) {
				out.writeInt(VERSION);
				out.writeInt(cacheMap.items.size());
				for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
					final CacheItem item = entry.getValue();
					// DataOutputStream.writeUTF throws on a null string and on one longer than
					// 65535 encoded bytes, so every key and file name must be non-null and within
					// that limit.
					out.writeUTF(entry.getKey());
					out.writeUTF(item.fileName);
					out.writeUTF(item.state.name());
					out.writeBoolean(item.cached);
					out.writeInt(item.progress);
				}
			}
		} finally {
			// Closing the DataOutputStream also closes the file stream it wraps.
			out.close();
		}
	}
}
