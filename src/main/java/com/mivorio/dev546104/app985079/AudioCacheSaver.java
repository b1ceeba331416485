/*
 * Serializes the cache map that AudioCacheService holds for a file name into the app's private
 * file of that name, and reports the result by local broadcast. The service goes foreground as
 * soon as it is created, using the shared helper that the updater service also calls.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's file of
 * that name, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	static final String EXTRA_FILENAME = "com.mivorio.dev546104.app985079.extra.FILENAME";

	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This is called in onCreate so that the service is in the foreground before any intent is
		// handled.
		startForeground( this );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( EXTRA_FILENAME );
		String result = "SAVED";
		try
		{
			// getCacheMap can return null for an unregistered name, and write turns that into an
			// IOException, which ends as ERROR.
			write( this, fileName, AudioCacheService.getCacheMap( fileName ) );
		}
		catch( IOException | RuntimeException ex )
		{
			ex.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent( "com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast." + result );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, fileName );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}

	/** Foreground for services started with startForegroundService, on the cache service's channel. */
	static void startForeground( Service service )
	{
		// The notification goes on the "audio_cache" channel, with an id taken from a resource, so
		// every service that calls this shares one notification.
		service.startForeground( R.id.audio_cache_notification, new NotificationCompat.Builder( service, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setContentTitle( service.getString( R.string.audio_manager_notification_channel ) )
				.build() );
	}

	static void write( Context context, String fileName, AudioCacheMap map ) throws IOException
	{
		// Failing here keeps a null from being written, which would replace the file and make a
		// later read fail its cast.
		if( map == null )
			throw new IOException( "No cache map for " + fileName );
		// MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
		ObjectOutputStream out = new ObjectOutputStream( context.openFileOutput( fileName, Context.MODE_PRIVATE ) );
		try
		{
			out.writeObject( map );
		}
		finally
		{
			out.close();
		}
	}
}
