package com.mivorio.dev546104.app985079;

/**
 * Tags read from a track.
 */
public class TrackInfo
{
	/**
	 * A plain holder with public fields. ShoutcastInfoTask hands one, or null, to its
	 * InfoCallback.
	 */
	public String artist;
	public String album;
	public String year;
}
