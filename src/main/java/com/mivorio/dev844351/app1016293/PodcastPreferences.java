/*
 * Reads the player type from the default shared preferences by matching the stored string against
 * PlayerType constant names.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type named by the "player_type" setting; STREAM when it is unset or names no type.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("player_type", PlayerType.STREAM.name());
		// The match is exact and case-sensitive, so a stored name of a renamed or removed constant
		// falls through to STREAM, where valueOf would throw.
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
