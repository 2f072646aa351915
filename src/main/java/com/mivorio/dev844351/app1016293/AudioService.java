package com.mivorio.dev844351.app1016293;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Filled by the AudioService issue.
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
