/*
 * Deserializes a cache map from the app's private file named in the request and hands it to
 * AudioCacheService under that same file name. The outcome is then announced through
 * LocalBroadcastManager, with the action's last segment set to the result. The static read helper
 * holds the stream handling, so other services can load a cache file without going through an
 * intent.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's cache file FILENAME, registers the map with AudioCacheService under that name
 * and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app985079.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( AudioCacheSaver.EXTRA_FILENAME );
		String result = "LOADED";
		try
		{
			// putCacheMap runs only when read returns normally, so a failed load registers nothing
			// under fileName.
			AudioCacheService.putCacheMap( fileName, read( this, fileName ) );
		}
		catch( FileNotFoundException ex )
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			result = "FILE_NOT_FOUND";
		}
		catch( IOException | ClassNotFoundException | RuntimeException ex )
		{
			ex.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent( "com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast." + result );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( AudioCacheSaver.EXTRA_FILENAME, fileName );
		// The flag is passed through unchanged, and a request without it reports false.
		broadcast.putExtra( EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}

	static AudioCacheMap read( Context context, String fileName ) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream( context.openFileInput( fileName ) );
		try
		{
			// If the file holds another type, the cast throws ClassCastException, which
			// onHandleIntent reports as ERROR.
			return (AudioCacheMap)in.readObject();
		}
		finally
		{
			in.close();
		}
	}
}
