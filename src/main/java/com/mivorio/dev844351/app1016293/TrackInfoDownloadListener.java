package com.mivorio.dev844351.app1016293;

/**
 * Receives the StreamInfoTask result for one item. It shows the info or, for certain error codes,
 * keeps the stream's uri as the last bad one.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

	private final Audio578955 activity;
	private final AudioItem item;

	TrackInfoDownloadListener(Audio578955 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo info) {
		Audio578955.showTrackInfo(activity, this.item, info);
	}

	@Override
	public final void onDownloadStatus(String streamUri, int code) {
		// remember the stream for these error codes
		if ((code == -3) || (code == -1))
			this.activity.lastFailedUrl = streamUri;
	}
}
