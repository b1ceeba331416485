/*
 * Fills the Audio543663 track info fields from the item alone, blanking artist, album, year and
 * shoutcast. It then clears the pending task and item and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app985079;

final class Audio543663_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio543663 audio;
    
    Audio543663_TrackInfoFallback(final Audio543663 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        
        audio.pendingTrackItem = null;
        
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Scroll resets to the top so the dialog does not open at an earlier track's offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
