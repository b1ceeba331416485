package com.mivorio.dev546104.app985079;

/**
 * Receives the tags of a track on the UI thread; null when none were found.
 */
public interface InfoCallback
{
	/**
	 * Check for null before reading any tag.
	 */
	void onTrackInfo( TrackInfo info );
}
