/*
 * Shows basic track info when full details can't be fetched: it closes dialog 3, clears the
 * pending task and item, and fills the fields from the item's title and description, with blank
 * artist, album, year and shoutcast. It then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev546104.app985079;

final class Audio543657_TrackInfoFallback
  implements Runnable
{
  final Audio543657 activity;
  final AudioItem item;

  Audio543657_TrackInfoFallback(Audio543657 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
