package com.mivorio.dev546104.app985079;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be fetched.
 */
final class UnableToGetTrackInfo implements Runnable {
	final Audio543659 outer;

	UnableToGetTrackInfo(Audio543659 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; metadataTask and pendingItem are left unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
