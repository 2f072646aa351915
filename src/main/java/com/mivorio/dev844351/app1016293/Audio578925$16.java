package com.mivorio.dev844351.app1016293;

// Listener that is notified when a track's Shoutcast info is ready.

final class Audio578925$16 implements StreamInfoTask.DownloadListener
{
	final AudioItem trackItem;
	final Audio578925 owner;
	
    Audio578925$16(Audio578925 owner, AudioItem trackItem)
    {
    	this.owner = owner;
    	this.trackItem = trackItem;
    }

    @Override
    public final void onDownloadStatus(String streamUri, int code)
    {
    	// Only codes -3 and -1 record the stream's URI. Any other code leaves lastFailedUrl
    	// unchanged.
    	if (code == -3 || code == -1)
    		owner.lastFailedUrl = streamUri;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo shoutcastInfo)
    {
   		Audio578925.showTrackInfo(owner, trackItem, shoutcastInfo);
    }
}
