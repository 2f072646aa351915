package com.mivorio.dev844351.app1016293;

/**
 * Hears the tags that AssetInfoTask or LocalInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {

	/** @param trackInfo the tags, or null when the file could not be read */
	void onTrackInfo(TrackInfo trackInfo);
}
