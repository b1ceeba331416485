/*
 * Takes looked-up info for one item, clears the pending task and dialog 3, and fills the
 * activity's track-info fields before showing dialog 2. The title and description always come from
 * the item. Artist, album and year come from the result, or become empty when it is null.
 */
package com.mivorio.dev546104.app985079;

final class TrackInfoCallback implements InfoCallback {
	final Audio543666 outer;
	final AudioItem item;

	TrackInfoCallback(Audio543666 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
