package com.mivorio.dev546104.app985079;

/**
 * Fills the track info fields after a lookup and shows the info dialog.
 */
final class Audio543652$17
  implements InfoCallback
{
  final Audio543652 audio;
  final AudioItem item;

  Audio543652$17(Audio543652 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed first, so the info dialog 2 never opens on top of it.
    this.audio.removeDialog(3);
    Audio543652.clearInfoLoading(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null result still opens the dialog, showing the title and description with empty tag
    // fields.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio543652.updateInfoDialog(this.audio);
    // This flag is set before showDialog so dialog preparation sees that it was requested.
    this.audio.infoDialogRequested = true;
    Audio543652.releaseInfoLoader(this.audio);
    this.audio.showDialog(2);
  }
}
