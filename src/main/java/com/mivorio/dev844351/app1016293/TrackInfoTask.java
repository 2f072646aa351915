/*
 * Gathers the metadata helpers shared by the tag lookups. readTags copies three tags from a
 * retriever that already has its data source, and release frees the retriever.
 */
package com.mivorio.dev844351.app1016293;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups (stream status, asset tags, local file tags), so that a
 * screen can keep the one that runs and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Artist, album and year of the retriever's data source; any of them may be null. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		// The declared IOException is printed and dropped, so callers can release in a finally
		// block without handling it.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
