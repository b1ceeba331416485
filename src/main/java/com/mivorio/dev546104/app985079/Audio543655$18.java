package com.mivorio.dev546104.app985079;

/**
 * Fallback that opens the info dialog using only the item's title and description, with every tag
 * field blank.
 */
final class Audio543655$18
  implements Runnable
{
  final Audio543655 audio;
  final AudioItem item;

  Audio543655$18(Audio543655 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // The loading dialog is removed and the loader released before any field is filled in.
    this.audio.removeDialog(3);
    Audio543655.clearInfoLoading(this.audio);
    Audio543655.releaseInfoLoader(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio543655.updateInfoDialog(this.audio);
    this.audio.infoDialogRequested = true;
    this.audio.showDialog(2);
  }
}
