package com.mivorio.dev546104.app985079;

/**
 * Listener for metadata text of a track; shows the track info when it loads and keeps the returned
 * text for error codes -3 and -1.
 */
final class Audio543657_TrackInfoDownloadCallback
  implements Downloader.DownloadCallback
{
  final Audio543657 activity;
  final AudioItem item;

  Audio543657_TrackInfoDownloadCallback(Audio543657 paramAudio543657, AudioItem paramAudioItem)
  {
    this.activity = paramAudio543657;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramTrack)
  {
    this.activity.showTrackInfo(this.item, paramTrack);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Other error codes leave lastBadHtml as it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
