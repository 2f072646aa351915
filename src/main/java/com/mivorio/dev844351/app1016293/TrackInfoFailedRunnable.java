package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class TrackInfoFailedRunnable implements Runnable {

	final Audio578955 outer;
	
	TrackInfoFailedRunnable(Audio578955 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
