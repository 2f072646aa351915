/*
 * Reads the audio cache switches from the default shared preferences. The context comes from
 * MivorioApplication, so any code can call these without passing one. Every switch is on by
 * default.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, kept in the app's default preferences and read with no Context
 * argument. Each reads as its default while no application exists.
 */
public final class CachePrefs {

	private CachePrefs() {
	}

	private static boolean read(String key, boolean defaultValue) {
		// getAppContext returns null before the application exists, and in that case the default
		// value is returned.
		Context context = MivorioApplication.getAppContext();
		return context == null ? defaultValue
			: PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	/**
	 * Downloads into the cache, and deletes from it, are allowed.
	 */
	public static boolean isCacheEnabled() {
		return read("audio_cache_enabled", true);
	}

	/**
	 * Cached files are kept; when off, the screens treat every cached file as gone.
	 */
	public static boolean isAutoCacheEnabled() {
		return read("audio_cache_keep_files", true);
	}

	/**
	 * Items left QUEUED are downloaded when the screens next sync the cache.
	 */
	public static boolean isAutoDownloadEnabled() {
		return read("audio_cache_auto_download", true);
	}
}
