/*
 * Fills the outer activity's track-info fields from the item's own title and description, empties
 * the artist, album, year and stream fields, resets the scroll, clears the pending task and item,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev546104.app985079;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {
	final Audio543659 outer;
	final AudioItem item;

	TrackInfoFallback(Audio543659 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
