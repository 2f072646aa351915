/*
 * A mutable record of one audio cache entry. AudioCacheSaver writes all four fields in the order
 * state name, cached and progress, with fileName written just before them.
 */
package com.mivorio.dev844351.app1016293;

/**
 * One record of the audio cache: the state a row shows, the saved playback position, whether the
 * file is in the cache folder, and its name there.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * Progress of the download; saved with the entry.
	 */
	public int progress;
	public boolean cached;
	/**
	 * The name of the file inside the cache folder; empty when there is none.
	 */
	public String fileName = "";

	/**
	 * Returns an item in state NONE, not cached, with no file name.
	 */
	public static CacheItem createEmpty() {
		return new CacheItem();
	}
}
