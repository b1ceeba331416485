/*
 * Shows track info built only from the item: removes dialog 3, clears the metadata task and
 * pending item, sets title and description from the item, blanks the other fields, resets scroll,
 * marks info as showing and shows dialog 2.
 */
package com.mivorio.dev546104.app985079;

final class Audio543660_TrackInfoFallback implements Runnable {
    final Audio543660 audio;
    final AudioItem item;

    Audio543660_TrackInfoFallback(Audio543660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoItem = null;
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
