package com.mivorio.dev546104.app985079;

/**
 * Listener for metadata text of a track; shows the track info when it loads and keeps the stream
 * URL for error codes -3 and -1.
 */
final class Audio543657_TrackInfoDownloadCallback
  implements Downloader.DownloadCallback
{
  final Audio543657 activity;
  final AudioItem item;

  Audio543657_TrackInfoDownloadCallback(Audio543657 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult track)
  {
    // Every result, null or empty included, is handed to the activity, which decides what the info
    // dialog shows.
    this.activity.showTrackInfo(this.item, track);
  }

  @Override
  public final void onStatus(String url, int errorCode)
  {
    // Other error codes leave lastBadHtml as it was.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = url;
  }
}
