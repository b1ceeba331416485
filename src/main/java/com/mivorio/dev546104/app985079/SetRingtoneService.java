/*
 * Makes one track the system default sound for one type, one intent at a time on the IntentService
 * worker thread. It reads the track, its asset folder and the sound type from the extras, then
 * copies the track's bytes into the public folder for that type. It replaces any MediaStore row
 * for that path with a new one and sets the new row's content Uri as the default for the type.
 * Every intent ends in exactly one local broadcast: RINGTONE_SET when every step passes, or ERROR
 * when any step throws an IOException or RuntimeException.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * Ringtones, Notifications or Alarms folder, registers it with MediaStore and sets it as the
 * default for its type. Replies with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Callers build every extra key and reply action from this prefix, for instance PREFIX +
	 * "RINGTONE_TYPE".
	 */
	private static final String PREFIX = "com.mivorio.dev546104.app985079.SetRingtoneService.";

	public SetRingtoneService()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		AudioItem item = intent.getParcelableExtra( PREFIX + "AUDIO_ITEM" );
		String folder = intent.getStringExtra( PREFIX + "AUDIO_FOLDER" );
		// With no type extra the track becomes the ringtone; the screens send RingtoneManager's
		// TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		int type = intent.getIntExtra( PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE );
		// The reply starts as success and is swapped for an ERROR intent only in the catch block.
		Intent reply = new Intent( PREFIX + "RINGTONE_SET" );
		try
		{
			// A missing item takes the same path as a live stream: the IOException leads to the
			// ERROR reply.
			if ( item == null || item.type.isLiveStream() )
			{
				throw new IOException( "a live stream has no file to copy" );
			}
			// Only TYPE_ALARM and TYPE_NOTIFICATION pick their own folders; any other value, such
			// as the default, uses the ringtone folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory( directory );
			// The result of mkdirs is not checked; a folder that cannot be made shows up as an
			// IOException when the file is opened for writing.
			dir.mkdirs();
			// The copy is named after the last segment of the track's URI, so "music/song.mp3"
			// becomes "song.mp3", and setting the same track again overwrites the same file.
			File file = new File( dir, Uri.parse( item.uri ).getLastPathSegment() );
			// An asset is opened relative to the folder extra; any other track is opened as a URL.
			// copy closes the stream whichever it is.
			copy( item.isAsset() ? getAssets().open( folder + "/" + item.uri ) : new URL( item.uri ).openStream(), file );

			ContentValues values = new ContentValues();
			values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
			values.put( MediaStore.MediaColumns.TITLE, item.title );
			// The MIME type is guessed from the file's extension alone.
			values.put( MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName( file.getName() ) );
			// Only one of the three flags is true for each of the three known types, so the row
			// shows up in only that type's sound picker.
			values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
			values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
			values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
			values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// A copy set before is registered anew.
			getContentResolver().delete( table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() } );
			// insert returns the new row's content Uri; that Uri, not the file path, becomes the
			// default.
			Uri uri = getContentResolver().insert( table, values );
			if ( uri == null )
			{
				throw new IOException( "MediaStore did not take " + file );
			}
			// Like every other RuntimeException, a SecurityException thrown here ends in the ERROR
			// reply.
			RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
		}
		catch ( IOException | RuntimeException e )
		{
			e.printStackTrace();
			reply = new Intent( PREFIX + "ERROR" );
			// With no item, the message is formatted with an empty title.
			reply.putExtra( "com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE", getString( R.string.set_ringtone_error, item != null ? item.title : "" ) );
		}
		// A filter must accept every category an intent carries, so only receivers that register
		// for CATEGORY_DEFAULT get this reply.
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1, truncating any existing file. The output
	 * is closed first, then the input, and both are closed even when reading or writing throws.
	 */
	private static void copy( InputStream in, File file ) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream( file );
			try
			{
				byte[] buffer = new byte[8192];
				for ( int n = in.read( buffer ); n != -1; n = in.read( buffer ) )
				{
					out.write( buffer, 0, n );
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
