package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by the URI they are downloaded from. Thread-safe, since the
 * cache service and its saver, loader and updater services use it from their own threads.
 * Every setter reports the item's state to statusCallback; that is how the cache service learns
 * that the map has changes to save.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	interface DeleteCallback
	{
		void onDelete( String key, String path, boolean success );
	}

	/**
	 * With capacity 0, evict spares only the key just added, so this map holds at most one item.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap( 0, null );

	/**
	 * Callbacks are not written with the map. A map read back from a file has none until its owner
	 * sets them.
	 */
	transient CacheListener.StatusCallback statusCallback;
	transient DeleteCallback deleteCallback;
	private final int capacity;
	private final HashMap< String, CacheItem > items = new HashMap<>();

	AudioCacheMap( int capacity, DeleteCallback deleteCallback )
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	synchronized boolean hasItem( String key )
	{
		return items.containsKey( key );
	}

	synchronized CacheItem getItem( String key )
	{
		CacheItem item = items.get( key );
		// An unknown key gives a fresh item that is not added to the map, so changes to it are
		// lost.
		return item == null ? CacheItem.empty() : item;
	}

	synchronized boolean isCached( String key )
	{
		return getItem( key ).downloaded;
	}

	synchronized String getFilePath( String key )
	{
		return getItem( key ).filePath;
	}

	synchronized CacheItem.ItemState getState( String key )
	{
		return getItem( key ).state;
	}

	/** The file name that a download of key is stored under. */
	String getItemName( String key )
	{
		return URLUtil.guessFileName( key, null, null );
	}

	String getCacheDirectory()
	{
		Context context = ConnectivityUtil.getContext();
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable; the internal
		// cache directory is used then.
		return new File( dir != null ? dir : context.getCacheDir(), "audio" ).getAbsolutePath();
	}

	/** A path under the cache directory that no file holds yet. */
	String createFilePath( String key )
	{
		String name = getItemName( key );
		File file = new File( getCacheDirectory(), name );
		// If "a.mp3" exists, this tries "1_a.mp3", then "2_a.mp3", and so on.
		for( int i = 1; file.exists(); i++ )
			file = new File( getCacheDirectory(), i + "_" + name );
		return file.getAbsolutePath();
	}

	void setFilePath( String key, String path )
	{
		CacheItem.ItemState state;
		synchronized( this )
		{
			CacheItem item = obtain( key );
			item.filePath = path;
			state = item.state;
		}
		// Status is reported outside the lock, so the callback never runs while this map is held.
		changed( key, state );
	}

	void setState( String key, CacheItem.ItemState state )
	{
		// Keeps the item's current progress and changes only its state.
		setProgressState( key, getItem( key ).progress, state );
	}

	void setProgressState( String key, int progress, CacheItem.ItemState state )
	{
		synchronized( this )
		{
			CacheItem item = obtain( key );
			item.progress = progress;
			item.state = state;
		}
		changed( key, state );
	}

	void setFlag( String key, boolean downloaded )
	{
		CacheItem.ItemState state;
		synchronized( this )
		{
			CacheItem item = obtain( key );
			item.downloaded = downloaded;
			state = item.state;
		}
		changed( key, state );
	}

	void setPriority( String key, int priority )
	{
		CacheItem.ItemState state;
		synchronized( this )
		{
			CacheItem item = obtain( key );
			item.priority = priority;
			state = item.state;
		}
		changed( key, state );
	}

	/** Takes in the other map's items; where both hold a key, the other map's item wins. */
	void mergeFrom( AudioCacheMap other )
	{
		Map< String, CacheItem > copy;
		// Copies the other map under its own lock, then takes this lock per entry, so the two
		// locks are never held together. The CacheItem objects themselves are shared, not copied.
		synchronized( other )
		{
			copy = new HashMap<>( other.items );
		}
		for( Map.Entry< String, CacheItem > entry : copy.entrySet() )
		{
			synchronized( this )
			{
				items.put( entry.getKey(), entry.getValue() );
				// May drop an older item over capacity, never the one just merged.
				evict( entry.getKey() );
			}
			changed( entry.getKey(), entry.getValue().state );
		}
	}

	private CacheItem obtain( String key )
	{
		CacheItem item = items.get( key );
		if( item == null )
		{
			item = new CacheItem();
			items.put( key, item );
			// A new item can push the map over capacity; evict spares this key.
			evict( key );
		}
		return item;
	}

	/** Over capacity, drops the item of lowest priority other than key, with its file. */
	private void evict( String key )
	{
		if( items.size() <= capacity )
			return;
		String lowest = null;
		for( Map.Entry< String, CacheItem > entry : items.entrySet() )
			if( !entry.getKey().equals( key ) && (lowest == null || entry.getValue().priority < items.get( lowest ).priority) )
				lowest = entry.getKey();
		if( lowest == null )
			return;
		CacheItem item = items.remove( lowest );
		// An empty path, the CacheItem default, means there is no file to delete.
		if( item.filePath != null && item.filePath.length() > 0 && new File( item.filePath ).exists() )
		{
			boolean success = new File( item.filePath ).delete();
			// The callback runs while this map's lock is held.
			if( deleteCallback != null )
				deleteCallback.onDelete( lowest, item.filePath, success );
		}
	}

	private void changed( String key, CacheItem.ItemState state )
	{
		// Reads the field once, so it cannot turn null between the check and the call.
		CacheListener.StatusCallback callback = statusCallback;
		if( callback != null )
			callback.onStatusChanged( key, state );
	}

	/**
	 * Serializes under the map's lock, so items cannot change while being written.
	 */
	private synchronized void writeObject( ObjectOutputStream out ) throws IOException
	{
		out.defaultWriteObject();
	}
}
