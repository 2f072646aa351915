/*
 * Application subclass that installs MultiDex, tracks whether any activity is started, and runs
 * app-wide initialization. onCreate registers lifecycle callbacks that count started minus stopped
 * activities. Those callbacks notify the static foregroundListener when the count rises to 1 or
 * falls to 0. It then keeps the resources and application context in static fields, and calls
 * AppInitializer and then AdsInitializer.
 */
package com.mivorio.dev844351.app1016293;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {

	public interface ForegroundListener {
		void onForegroundChanged(boolean foreground);
	};

	/**
	 * Set in onCreate, so getAppContext returns null until the application has been created.
	 */
	private static Context appContext;
	private static Resources resources;
	private final String placeholder = "null";
	/**
	 * Holds a single listener shared by the whole process; each callback checks it for null before
	 * calling it.
	 */
	public static ForegroundListener foregroundListener = null;

	/**
	 * Started activities not yet stopped; 1 marks the move to the foreground and 0 the move to the
	 * background.
	 */
	public int activityCount = 0;

	ConsentForm consentForm;
	boolean personalizedAds;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files before onCreate, so classes in them can load during
		// startup.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				activityCount++;
				if (activityCount == 1 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityStopped(Activity activity) {
				activityCount--;
				// The next activity starts before the previous one stops, so switching between
				// activities goes 1 to 2 to 1 and sends no callback.
				if (activityCount == 0 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(false);
				}
			}
		});

		resources = getResources();
		appContext = getApplicationContext();
		// appContext is already assigned here, so getAppContext returns it while the initializers
		// run.
		AppInitializer.initialize();

		AdsInitializer.initialize(this);
	}

	static void setForeground(boolean foreground)
	{
		if (foreground)
			ServiceController.onForeground();
		else
			ServiceController.onBackground(appContext);
	}

}
