/*
 * Passes the result of one track-info download back to its Audio543660: showTrackInfo receives the
 * result together with the item captured at construction, and a status report keeps the URL only
 * for certain error codes.
 */
package com.mivorio.dev546104.app985079;

final class Audio543660_TrackInfoDownloadCallback implements Downloader.DownloadCallback {
    final Audio543660 audio;
    final AudioItem item;

    Audio543660_TrackInfoDownloadCallback(Audio543660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult track) {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onStatus(String url, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
