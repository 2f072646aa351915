package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast that track info is unavailable.
 */
final class Audio578931$19
	implements Runnable
{

	Audio578931$19(Audio578931 this$0)
	{
		this.outer = this$0;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio578931 outer;
}
