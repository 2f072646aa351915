/*
 * Declares how screens read a track's cache record, and the callback through which a cache map
 * reports a uri's new state.
 */
package com.mivorio.dev844351.app1016293;

/**
 * The screens' read-only view of the audio cache, implemented by AudioCacheService. It holds the
 * listener through which a cache map reports each status change.
 */
public interface ArtworkLoader {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	/**
	 * The cache record of a track's uri (an empty record when the cache has none); the playlist
	 * rows show it.
	 */
	CacheItem getCacheItem(String uri);
}
