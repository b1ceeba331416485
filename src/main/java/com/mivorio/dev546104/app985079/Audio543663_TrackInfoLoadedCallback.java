/*
 * Copies fetched track info into the Audio543663 fields, with title and description taken from the
 * item. It then closes dialog 3, clears the pending task and item and opens dialog 2 at the top.
 */
package com.mivorio.dev546104.app985079;

final class Audio543663_TrackInfoLoadedCallback implements InfoCallback {
    final AudioItem item;
    final Audio543663 audio;
    
    Audio543663_TrackInfoLoadedCallback(final Audio543663 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        
        audio.trackInfoTitle = item.title;
        
        // A null result blanks artist, album and year, so the dialog shows no values left over
        // from an earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
