/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * track-info fields untouched.
 */
package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio578955 activity;
	
	TrackInfoFailedRunnable(Audio578955 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
