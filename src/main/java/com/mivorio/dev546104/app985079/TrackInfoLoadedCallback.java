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
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopInfoGetter();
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
		outer.positionDialog();
		outer.showingTrackInfo = true;
		outer.removeTrackInfoGetterRunnable();
		outer.showDialog(2);
	}
}
