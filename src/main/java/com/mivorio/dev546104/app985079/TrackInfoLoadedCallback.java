/*
 * Callback that fills the outer activity's track-info fields once a lookup ends: artist, album and
 * year come from the info, or are empty when it is null, while title and description come from the
 * item. It resets the scroll, clears the pending task and item, and swaps the dialogs.
 */
package com.mivorio.dev546104.app985079;

/**
 * Shows the track info dialog once the info for an item is available.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
	final Audio543659 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio543659 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
