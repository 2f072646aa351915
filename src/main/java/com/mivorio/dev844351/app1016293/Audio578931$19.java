/*
 * Closes the progress dialog on the outer activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

final class Audio578931$19
	implements Runnable
{

	Audio578931$19(Audio578931 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio578931 outer;
}
