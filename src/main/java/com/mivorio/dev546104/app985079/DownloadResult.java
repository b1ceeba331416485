package com.mivorio.dev546104.app985079;

/**
 * The statistics of a live stream's server, as its 7.html page gives them. none() stands for no
 * statistics.
 */
public class DownloadResult
{
	/**
	 * One shared instance for every "no statistics" result; its public fields must stay untouched.
	 */
	private static final DownloadResult NONE = new DownloadResult();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Never null: empty here, and parse always sets a field.
	 */
	String songTitle = "";

	public static DownloadResult none()
	{
		return NONE;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
