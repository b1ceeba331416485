package com.mivorio.dev546104.app985079;

/**
 * Fills the track info fields from the received info, falling back to empty artist, album and
 * year when none came, then shows dialog 2.
 */
final class Audio543657_TrackInfoLoadedCallback
  implements InfoCallback
{
  final Audio543657 activity;
  final AudioItem item;

  Audio543657_TrackInfoLoadedCallback(Audio543657 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * A null trackInfo means nothing could be read. The dialog still opens with the item's title and
   * description.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown further down.
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    // The title is taken from the item, not from the received info.
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The comment is always cleared; the description always comes from the item rather than the
    // received info.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set after the scroll offset is reset, just before the dialog is shown.
    this.activity.showingTrackInfo = true;
    // Clearing trackInfoItem marks that no lookup is pending any more.
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
