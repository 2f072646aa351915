/*
 * Sets on MivorioApplication a static listener that passes each foreground change straight to
 * MivorioApplication.setForeground; calling initialize again replaces the listener.
 */
package com.mivorio.dev844351.app1016293;

/**
 * App-wide start-up, run from MivorioApplication.onCreate once the app context is set.
 */
class AppInitializer {

	static void initialize() {
		// Foreground and background changes of the app drive the services.
		MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
			@Override
			public void onForegroundChanged(boolean foreground) {
				MivorioApplication.setForeground(foreground);
			}
		};
	}
}
