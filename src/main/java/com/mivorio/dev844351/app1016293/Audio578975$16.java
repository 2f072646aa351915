package com.mivorio.dev844351.app1016293;

/**
 * Shows a live stream's status for one item once StreamInfoTask has read it.
 */
final class Audio578975$16 implements StreamInfoTask.DownloadListener
{
    /**
     * Called when the download is complete; shows the track info for the item.
     */
    @Override
    public final void onDownloadComplete(ShoutcastInfo result)
    {
        // Uses the item captured when the listener was made, not any item selected later.
        owner.showTrackInfo(audioItem, result);
    }

	/**
     * Called when the stream's status could not be read.
     * For status codes -3 and -1 the stream's URI is kept by the owner.
     */
    @Override
    public final void onDownloadStatus(String streamUri, int statusCode)
    {
        // Other codes leave lastFailedUrl unchanged and show nothing to the user.
        if (statusCode == -3 || statusCode == -1)
        {
            owner.lastFailedUrl = streamUri;
        }
    }

	final Audio578975 owner;
	
	final AudioItem audioItem;

	Audio578975$16(Audio578975 owner, final AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}
}
