/*
 * Reads tags from an asset off the main thread. doInBackground points a MediaMetadataRetriever at
 * the descriptor's bytes and lets readTags build the TrackInfo. It always releases the retriever
 * and closes the descriptor, whether the read worked or not. onPostExecute then passes the result
 * to the callback.
 */
package com.mivorio.dev844351.app1016293;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, and hands them to a TrackInfoCallback on the
 * main thread; null when the asset can't be read. Closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the read to this asset's bytes, because an asset descriptor
			// can point into a larger file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// no media the retriever can read
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
