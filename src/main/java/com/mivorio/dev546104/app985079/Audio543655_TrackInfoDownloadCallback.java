/*
 * Binds one Audio543655 screen and one AudioItem so download results reach showTrackInfo for that
 * item; each qualifying status overwrites lastBadHtml, so it holds only the latest such URL.
 */
package com.mivorio.dev546104.app985079;

final class Audio543655_TrackInfoDownloadCallback
  implements Downloader.DownloadCallback
{
  final Audio543655 audio;
  final AudioItem item;

  Audio543655_TrackInfoDownloadCallback(Audio543655 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onStatus(String url, int status)
  {
    // Only statuses -3 and -1 store their URL; every other status is ignored.
    if ((status == -3) || (status == -1)) {
      this.audio.lastBadHtml = url;
    }
  }
}
