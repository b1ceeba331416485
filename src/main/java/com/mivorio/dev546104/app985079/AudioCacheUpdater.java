package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * cache service's current one, and saves that file. Broadcasts SAVED with the request's extras
 * (the cache service autoplays from them), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground( this );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "com.mivorio.dev546104.app985079.extra.AUDIO_CACHE_FILENAME" );
		String key = intent.getStringExtra( "com.mivorio.dev546104.app985079.extra.KEY" );
		String path = intent.getStringExtra( "com.mivorio.dev546104.app985079.extra.PATH" );
		Intent broadcast = new Intent( "com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.SAVED" );
		try
		{
			// Prefers the map the cache service holds for this file. Otherwise it reads the file,
			// and with no file it starts an empty map of default size.
			AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
			if( map == null )
			{
				try
				{
					map = AudioCacheLoader.read( this, fileName );
				}
				catch( FileNotFoundException ex )
				{
					// This map has no delete callback, so its evictions delete files without
					// notice.
					map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
				}
			}
			// The path and flag are set before the state, so the DOWNLOADED report finds the item
			// complete.
			map.setFilePath( key, path );
			map.setFlag( key, true );
			map.setState( key, CacheItem.ItemState.DOWNLOADED );
			AudioCacheSaver.write( this, fileName, map );
			// The request's extras go out only on success; the ERROR broadcast carries KEY alone.
			broadcast.putExtras( intent.getExtras() );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			broadcast.setAction( "com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.ERROR" );
			broadcast.putExtra( "com.mivorio.dev546104.app985079.extra.KEY", key );
		}
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}
}
