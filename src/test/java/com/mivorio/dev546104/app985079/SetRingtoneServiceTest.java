/*
 * Tests that the ringtone service copies a playlist item into public storage, records it in the
 * media store, and makes it the system sound, or refuses it with an error broadcast. A fake
 * provider registered under the MediaStore authority takes the one insert and keeps its values in
 * a static field that each test reads. A local receiver collects the service's broadcast actions,
 * with the shared prefix stripped, in a list. Each test builds an intent from a playlist item and
 * checks the broadcasts, the copied file, the inserted columns and the system setting.
 */
package com.mivorio.dev546104.app985079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class SetRingtoneServiceTest
{
	/**
	 * Prefix shared by the service's extra keys and broadcast actions; it ends in a dot so that
	 * stripping it leaves only the short name.
	 */
	private static final String S = "com.mivorio.dev546104.app985079.SetRingtoneService.";

	/** Stands in for the device's MediaStore: takes one audio row. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static because Robolectric builds the provider apart from the test instance; setUp
		 * resets it to null so a test that inserts nothing can assert null.
		 */
		static ContentValues inserted;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert( Uri uri, ContentValues values )
		{
			inserted = values;
			// Every insert gets row id 7, so the alarm test can predict the content URI the
			// service stores in Settings.System.
			return ContentUris.withAppendedId( uri, 7 );
		}

		@Override
		public String getType( Uri uri )
		{
			return "audio/x-wav";
		}

		@Override
		public int delete( Uri uri, String selection, String[] args )
		{
			return 0;
		}

		@Override
		public Cursor query( Uri uri, String[] projection, String selection, String[] args, String order )
		{
			return null;
		}

		@Override
		public int update( Uri uri, ContentValues values, String selection, String[] args )
		{
			return 0;
		}
	}

	private Application app;
	private Playlist playlist;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		MediaProvider.inserted = null;
		// Registering under MediaStore.AUTHORITY sends the service's resolver calls for MediaStore
		// URIs to this fake provider.
		Robolectric.buildContentProvider( MediaProvider.class ).create( MediaStore.AUTHORITY );
		IntentFilter filter = new IntentFilter( S + "RINGTONE_SET" );
		filter.addAction( S + "ERROR" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// Keeps only the action's tail, so for example the action S + "RINGTONE_SET" is
				// recorded as "RINGTONE_SET" and the list prints as "[RINGTONE_SET]".
				broadcasts.add( intent.getAction().substring( S.length() ) );
			}
		}, filter );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( app );
		expander.name = "Audio543652/playlist_0";
		// Builds the playlist from the four parallel resource arrays, so item indexes here follow
		// the order of those arrays.
		playlist = expander.addTracks( app, R.array.Audio543652_track_files, R.array.Audio543652_track_titles, R.array.Audio543652_track_descriptions, R.array.Audio543652_track_types ).build();
	}

	private void setSound( int index, int type )
	{
		Intent intent = new Intent( app, SetRingtoneService.class );
		intent.putExtra( S + "AUDIO_ITEM", playlist.getItem( index ) );
		intent.putExtra( S + "AUDIO_FOLDER", playlist.folder );
		intent.putExtra( S + "RINGTONE_TYPE", type );
		// Hands the intent to the shared helper in PlaylistManagerTest, so any broadcasts the
		// service sends land in the list before the asserts run.
		PlaylistManagerTest.run( SetRingtoneService.class, intent );
	}

	@Test
	public void setsAnAssetAsTheAlarmSound()
	{
		setSound( 1, RingtoneManager.TYPE_ALARM );
		assertEquals( "[RINGTONE_SET]", broadcasts.toString() );
		File copy = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_ALARMS ), "tone_high.wav" );
		// The copy must keep the asset's full 2444 bytes.
		assertEquals( 2444, copy.length() );
		assertEquals( copy.getAbsolutePath(), MediaProvider.inserted.getAsString( MediaStore.MediaColumns.DATA ) );
		assertTrue( MediaProvider.inserted.getAsBoolean( MediaStore.Audio.AudioColumns.IS_ALARM ) );
		assertEquals( "High tone", MediaProvider.inserted.getAsString( MediaStore.MediaColumns.TITLE ) );
		// The alarm setting must point at the row the provider created, EXTERNAL_CONTENT_URI with
		// id 7 appended.
		assertEquals( ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7 ).toString(), Settings.System.getString( app.getContentResolver(), Settings.System.ALARM_ALERT ) );
	}

	@Test
	public void refusesALiveStream()
	{
		setSound( 5, RingtoneManager.TYPE_RINGTONE );
		assertEquals( "[ERROR]", broadcasts.toString() );
		// Refusal happens before any media-store insert.
		assertNull( MediaProvider.inserted );
	}
}
