package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be read. */
final class Audio578947$19 implements Runnable {
	final Audio578947 activity;
	
	Audio578947$19(Audio578947 activity) { 
		this.activity = activity;
	}

	@Override
	public final void run() { 
		activity.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS); 
		// Dialog 2 is not shown on this path.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
