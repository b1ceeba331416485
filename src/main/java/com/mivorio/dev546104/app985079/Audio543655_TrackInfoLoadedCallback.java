/*
 * Receives looked-up TrackInfo for one AudioItem and fills the Audio543655 track info fields from
 * it, then removes dialog 3, clears metadataTask and pendingItem, resets the scroll and shows
 * dialog 2; the title and description always come from the item itself.
 */
package com.mivorio.dev546104.app985079;

final class Audio543655_TrackInfoLoadedCallback
  implements InfoCallback
{
  final Audio543655 audio;
  final AudioItem item;

  Audio543655_TrackInfoLoadedCallback(Audio543655 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year rather than leaving an earlier track's values in
    // the shared fields.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
