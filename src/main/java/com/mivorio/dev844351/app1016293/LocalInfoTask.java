/*
 * Reads a local file's tags off the main thread with a MediaMetadataRetriever. The result goes to
 * the callback given at construction, or null on any RuntimeException the retriever throws.
 */
package com.mivorio.dev844351.app1016293;

import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of a local file (a path or a uri), and hands them to a
 * TrackInfoCallback on the main thread; null when the file can't be read.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public LocalInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first path is read; any further paths passed to execute are ignored.
			retriever.setDataSource(paths[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// missing file, or none the retriever can read
			return null;
		} finally {
			// Runs on success and on failure alike, so the retriever is handed to release whether
			// or not its tags were read.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
