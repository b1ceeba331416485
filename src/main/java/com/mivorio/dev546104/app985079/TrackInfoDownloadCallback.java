package com.mivorio.dev546104.app985079;

/**
 * Passes downloaded track info for an item on to the activity.
 */
final class TrackInfoDownloadCallback implements Downloader.DownloadCallback {
	@Override
	public final void onResult(DownloadResult result) {
		// The item captured at construction goes along with the result, tying it to its request.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int code) {
		// the stream URL is kept only for codes -3 and -1
		if (code == -3 || code == -1)
			outer.lastBadHtml = url;
	}

	final Audio543659 outer;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio543659 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
