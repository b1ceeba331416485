/*
 * Clears dialog 3, the pending task and the item, then takes the title and description from the
 * item. It sets every other field to empty, resets the scroll to 0 and shows dialog 2, just as
 * TrackInfoCallback does for a null result.
 */
package com.mivorio.dev546104.app985079;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio543666 outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio543666 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void run() {
		// Show the basic track info without looked-up details.

		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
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
