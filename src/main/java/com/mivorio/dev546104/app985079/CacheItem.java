package com.mivorio.dev546104.app985079;

import java.io.Serializable;

/**
 * One entry of the audio cache; the map keeps it under the URI the file is downloaded from.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ItemState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/** True while the file at filePath holds the whole download. */
	public boolean downloaded;
	/**
	 * An empty path, not null, means no file yet; evict checks for both.
	 */
	public String filePath = "";
	public ItemState state = ItemState.NONE;
	public int progress;
	/** Lowest priority goes first when the map is over capacity. */
	public int priority;

	public static CacheItem empty()
	{
		// A new instance on each call, so a caller changing it affects no other caller.
		return new CacheItem();
	}
}
