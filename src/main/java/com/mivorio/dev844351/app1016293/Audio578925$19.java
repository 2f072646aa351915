package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

// Runnable that reports that the track info could not be retrieved.

final class Audio578925$19
	implements Runnable
{
	final Audio578925 owner;
	
    Audio578925$19(Audio578925 owner)
    {
	   	this.owner = owner;
    }
    
    public final void run()
    {
		// Dialog 3 is closed before the failure toast appears.
		owner.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
