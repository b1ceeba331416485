package com.mivorio.dev546104.app985079;

/**
 * Listener that shows track info for one item once its content loads, or keeps the stream
 * URL for two error codes.
 */
final class Audio543663_TrackInfoDownloadCallback implements Downloader.DownloadCallback {
    final AudioItem item;
    final Audio543663 audio;
    
    Audio543663_TrackInfoDownloadCallback(final Audio543663 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        // Passes the result on together with the item captured at construction.
        audio.showTrackInfo(item, result);
    }

    /**
     * Any other code is ignored, and lastBadHtml keeps its previous value.
     */
    @Override
    public final void onStatus(final String url, final int code) {
        // Keep the stream URL for these two error codes
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }
}
