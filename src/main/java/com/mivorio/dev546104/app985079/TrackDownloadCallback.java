package com.mivorio.dev546104.app985079;

/**
 * Shows the result for one track once its download finishes.
 */
final class TrackDownloadCallback implements Downloader.DownloadCallback {
	final Audio543666 outer;
	final AudioItem item;

	TrackDownloadCallback(Audio543666 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onResult(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override public final void onStatus(final String url, final int code) {
		switch (code) {
			// Only codes -3 and -1 keep the stream URL; every other code is ignored.
			case -3:
			case -1:
				outer.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
