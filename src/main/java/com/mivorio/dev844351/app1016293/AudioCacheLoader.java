/*
 * Handles one load request at a time on the IntentService worker thread. The request's file name
 * picks the answer, read parses the file, and the map is registered with AudioCacheService before
 * the local broadcast is sent, so a receiver of LOADED can already reach it. Every answer carries
 * back the request's file name and merge flag.
 */
package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the files folder into a new map and registers it under that
 * name (AudioCacheService.registerCacheMap) before it answers LOADED. The other answers are
 * FILE_NOT_FOUND, CANCELLED (no name) and ERROR. Each echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED =
		"com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND =
		"com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED =
		"com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_MERGE_AND_DELETE =
		"com.mivorio.dev844351.app1016293.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// The answer starts as CANCELLED and narrows step by step: a non-empty name moves it to
		// FILE_NOT_FOUND, and an existing file to LOADED or ERROR.
		String action = BROADCAST_CANCELLED;
		if (fileName != null && fileName.length() > 0) {
			final File file = getFileStreamPath(fileName);
			action = BROADCAST_FILE_NOT_FOUND;
			if (file.exists()) {
				try {
					AudioCacheService.registerCacheMap(fileName, read(new FileInputStream(file)));
					action = BROADCAST_LOADED;
				} catch (IOException | IllegalArgumentException e) {
					e.printStackTrace();
					action = BROADCAST_ERROR;
				}
			}
		}
		final Intent b = new Intent(action);
		// The default category is added so receivers matching on it still get the broadcast.
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		// The flag goes back as it was received, and as false when the request had none.
		b.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(b);
	}

	/**
	 * Reads what AudioCacheSaver.write wrote into a new map with no listeners. Closes the stream.
	 */
	static AudioCacheMap read(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		try {
			// Only the exact AudioCacheSaver.VERSION is read; any other value is rejected rather
			// than misread.
			if (in.readInt() != AudioCacheSaver.VERSION) {
				throw new IOException("Unknown cache file version");
			}
			final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
			// A count comes first, then each entry's uri, file name, state name, cached flag and
			// progress, in exactly this order. A count of 0 or less gives an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				final CacheItem item = CacheItem.createEmpty();
				final String uri = in.readUTF();
				item.fileName = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.progress = in.readInt();
				// Every put goes through the map's size limit, so in a file with more entries than
				// the default size the earliest ones read are evicted.
				cacheMap.items.put(uri, item);
			}
			return cacheMap;
		} finally {
			in.close();
		}
	}
}
