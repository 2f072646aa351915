package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

/**
 * Ends a lookup that failed: closes dialog 3 and shows the failure toast.
 */
final class Audio578975$19 implements Runnable
{
    @Override
    public final void run()
    {
        // Dialog 3 is removed first, so the message is not shown behind it.
        owner.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio578975 owner;

	Audio578975$19(Audio578975 owner)
	{
		this.owner = owner;
	}
}
