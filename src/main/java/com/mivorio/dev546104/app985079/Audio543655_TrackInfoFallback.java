/*
 * Fills the Audio543655 track info fields from the AudioItem alone: removes dialog 3, clears
 * metadataTask and pendingItem, takes the title and description from the item, blanks artist,
 * album, year and shoutcast, scrolls to the top and shows dialog 2.
 */
package com.mivorio.dev546104.app985079;

final class Audio543655_TrackInfoFallback
  implements Runnable
{
  final Audio543655 audio;
  final AudioItem item;

  Audio543655_TrackInfoFallback(Audio543655 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
