package com.mivorio.dev844351.app1016293;

/** Receives the results of downloading the stream info for a track. */
final class Audio578947$16 implements StreamInfoTask.DownloadListener { 
	final Audio578947 activity;
	final AudioItem item;
	
	Audio578947$16(Audio578947 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadStatus(String streamUri, int code) { 
		// Only codes -3 and -1 record the stream's URI; other codes are ignored.
		if (code == -3 || code == -1) {
			activity.lastFailedUrl = streamUri;
		}
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo info) { 
		// Passes the info, together with the item captured when the download started, back to the
		// outer activity.
		Audio578947.showTrackInfo(activity, item, info); 
	}
}
