/*
 * Receives looked-up track info for one item and shows it: removes dialog 3, clears the metadata
 * task, fills title and description from the item and the other fields from the result, resets
 * scroll, marks info as showing, clears the pending item and shows dialog 2.
 */
package com.mivorio.dev546104.app985079;

final class Audio543660_TrackInfoLoadedCallback implements InfoCallback {
    final Audio543660 audio;
    final AudioItem item;

    Audio543660_TrackInfoLoadedCallback(Audio543660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
