/*
 * Records that one URI has finished downloading, in a cache file other than the current one, and
 * saves that file again. The work runs in turn on the IntentService worker thread, under the same
 * foreground notification as AudioCacheSaver. The map comes from AudioCacheService's registry,
 * from AudioCacheLoader.read, or is new. It is changed and then written with
 * AudioCacheSaver.write, and every outcome is sent as a local broadcast.
 */
package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY (a URI) downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves that file. The map registered under the name is
 * updated, else the file is read, else a new map is started. It answers SAVED, CANCELLED (missing
 * extras) or ERROR with all of the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED =
		"com.mivorio.dev844351.app1016293.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_SAVED =
		"com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED =
		"com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME =
		"com.mivorio.dev844351.app1016293.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev844351.app1016293.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev844351.app1016293.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_CANCELLED;
		// The action must match and all three extras must be non-empty; otherwise no file is read
		// or written and the answer is CANCELLED.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0
			&& key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				// A registered map is changed in place, so the copy in memory and the saved file
				// agree afterwards.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
				if (cacheMap == null) {
					final File file = getFileStreamPath(fileName);
					// If no file exists yet, a new map is made with the default size limit, and
					// the first save creates the file.
					cacheMap = file.exists() ? AudioCacheLoader.read(new FileInputStream(file))
						: new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
				}
				// The path, the downloaded flag and the state are set together, so a later read of
				// the file finds a complete downloaded entry.
				cacheMap.setFilePath(key, path);
				cacheMap.setDownloaded(key, true);
				cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(cacheMap, openFileOutput(fileName, MODE_PRIVATE));
				action = BROADCAST_SAVED;
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		final Intent b = new Intent(action);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, KEY and PATH included, so a listener can match the
		// answer to its own request.
		b.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(b);
	}
}
