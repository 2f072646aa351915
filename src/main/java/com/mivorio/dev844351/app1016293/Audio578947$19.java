package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be read. */
final class Audio578947$19 implements Runnable {
	final Audio578947 this$0;
	
	Audio578947$19(Audio578947 this$0) { 
		this.this$0 = this$0;
	}

	@Override
	public final void run() { 
		this$0.removeDialog(3); 
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show(); 
	}
}
