/*
 * Reacts to app foreground changes through AudioService's static instance. Going to the background
 * stops an idle service or promotes a playing one to a foreground service with an ongoing
 * notification. Returning to the foreground drops that status and its notification. With no
 * running instance both calls do nothing.
 */
package com.mivorio.dev844351.app1016293;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Drives the player from the app's foreground changes: in the background a playing AudioService
 * keeps running as a foreground service with a notification that reopens its screen, and an idle
 * one is stopped; back in the foreground the notification goes.
 */
class ServiceController {

	private static final String CHANNEL_ID = "audio_player";

	static void onForeground() {
		AudioService service = AudioService.getInstance();
		// stopForeground(true) also removes the notification that onBackground posted.
		if (service != null)
			service.stopForeground(true);
	}

	static void onBackground(Context context) {
		AudioService service = AudioService.getInstance();
		if (service == null)
			return;
		if (service.isStopped()) {
			context.stopService(new Intent(context, AudioService.class));
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; creating one with an existing id updates it rather
		// than adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(service.getNowPlayingText())
				.setOngoing(true);
		Intent screen = service.getScreenIntent();
		// Without a screen intent the notification still shows, but tapping it opens nothing.
		if (screen != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The fixed resource id means repeated background calls replace one notification rather
		// than stacking them.
		service.startForeground(R.id.audio_player_notification, builder.build());
	}
}
