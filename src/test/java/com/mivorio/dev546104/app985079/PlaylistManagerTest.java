/*
 * Exercises the screens' playlist managers, IntentServices that expand track arrays into
 * playlists, save them as JSON files and load them back, reporting each outcome by local
 * broadcast. setUp gives ConnectivityUtil its context and records every broadcast as its action's
 * last part plus the STATUS extra. run delivers one intent and drains first the service's worker
 * looper and then the main looper, so both the work and its broadcasts have finished. expand seeds
 * a manager with an empty named playlist and asks it to expand and save. Tests compare the
 * recorded broadcasts, stored statuses, playlist contents and the handover to AudioService.
 */
package com.mivorio.dev546104.app985079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
	private static final String P = "com.mivorio.dev546104.app985079.";
	/**
	 * Prefix of the Audio543652 manager's actions and broadcasts, e.g. M + "action.LOAD".
	 */
	private static final String M = P + "Audio543652.PlaylistManager.";
	private static final String FILE = "Audio543652_playlist.json";

	private Application app;
	/** "ACTION STATUS" of each broadcast the manager sent. */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ConnectivityUtil.setContext( app );
		IntentFilter filter = new IntentFilter();
		for ( String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
		{
			filter.addAction( M + "broadcast." + action );
		}
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// M.length() + 10 also skips "broadcast.", which is 10 characters, so an entry
				// reads like "PLAYLIST_SAVED null" when the STATUS extra is absent.
				broadcasts.add( intent.getAction().substring( M.length() + 10 ) + " " + intent.getStringExtra( P + "PlaylistManager.extra.STATUS" ) );
			}
		}, filter );
	}

	/** Starts the manager with the intent as startService would, and waits for its worker. */
	static void run( Class<? extends IntentService> service, Intent intent )
	{
		// startCommand only queues the intent on the IntentService's own worker looper, held in
		// the private mServiceLooper field; idling it runs the work, and idling the main looper
		// then delivers the local broadcasts.
		IntentService s = Robolectric.buildService( service, intent ).create().startCommand( 0, 1 ).get();
		shadowOf( (Looper)ReflectionHelpers.getField( s, "mServiceLooper" ) ).idle();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private Intent load( long maxAge )
	{
		Intent intent = new Intent( M + "action.LOAD", null, app, Audio543652_PlaylistManager.class );
		intent.putExtra( P + "PlaylistManager.extra.FILENAME", FILE );
		intent.putExtra( P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		return intent;
	}

	/** The screen's track array of that kind ("files", "titles", "descriptions", "types"). */
	private int array( String screen, String kind )
	{
		// Resolves, for example, "Audio543652_track_files" to its array id; a name that does not
		// exist gives 0.
		return app.getResources().getIdentifier( screen + "_track_" + kind, "array", app.getPackageName() );
	}

	/** Has the screen's manager expand a playlist that holds none of its tracks yet, and save it. */
	private void expand( Class<? extends IntentService> manager )
	{
		// The first 11 characters of a manager's class name, e.g. "Audio543652" from
		// Audio543652_PlaylistManager, name its arrays, actions and file.
		String screen = manager.getSimpleName().substring( 0, 11 );
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander( app );
		skeleton.name = screen + "/playlist_0";
		skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Called by reflection because the manager class is only known at run time; the seeded
		// playlist has a name and ALL_TRACKS repeat but no tracks.
		ReflectionHelpers.callStaticMethod( manager, "setCurrentPlaylist", ReflectionHelpers.ClassParameter.from( Playlist.class, skeleton.build() ) );
		Intent intent = new Intent( P + screen + ".PlaylistManager.action.EXPAND", null, app, manager );
		intent.putExtra( P + "PlaylistManager.extra.FILES_RES_ID", array( screen, "files" ) );
		intent.putExtra( P + "PlaylistManager.extra.TITLES_RES_ID", array( screen, "titles" ) );
		intent.putExtra( P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array( screen, "descriptions" ) );
		intent.putExtra( P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array( screen, "types" ) );
		intent.putExtra( P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json" );
		intent.putExtra( P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		run( manager, intent );
	}

	@Test
	public void expandsSavesAndLoadsThePlaylistBack()
	{
		assertTrue( Playlist.isExpandable( app, R.array.Audio543652_track_types, R.array.Audio543652_track_files ) );
		expand( Audio543652_PlaylistManager.class );
		assertEquals( "[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString() );
		assertEquals( PlaylistStatus.SAVED, Audio543652_PlaylistManager.readStatus( app ) );
		Playlist expanded = Audio543652_PlaylistManager.getCurrentPlaylist();
		// The .m3u entry became its two chimes, between the tones and the web entries.
		assertEquals( 6, expanded.size() );
		assertEquals( "Second chime", expanded.getItem( 3 ).title );
		assertTrue( expanded.getItem( 3 ).isAsset() );
		assertTrue( expanded.getItem( 5 ).type.isLiveStream() );
		assertEquals( "Audio543652", expanded.folder );

		Audio543652_PlaylistManager.setCurrentPlaylist( null );
		broadcasts.clear();
		// 86400000 ms is 24 hours, so the file just written counts as fresh.
		run( Audio543652_PlaylistManager.class, load( 86400000L ) );
		assertEquals( "[PLAYLIST_LOADED null]", broadcasts.toString() );
		assertEquals( PlaylistStatus.FRESH, Audio543652_PlaylistManager.readStatus( app ) );
		Playlist loaded = Audio543652_PlaylistManager.getCurrentPlaylist();
		Playlist.resetComparison();
		assertTrue( loaded.deepEquals( expanded ) );
		// The repeat mode set on the empty seed playlist survives the expand, save and load round
		// trip.
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode );
		assertEquals( "Audio543652", loaded.folder );
	}

	@Test
	public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception
	{
		// No file exists yet, giving NOT_FOUND.
		run( Audio543652_PlaylistManager.class, load( 0L ) );
		expand( Audio543652_PlaylistManager.class );
		Thread.sleep( 5 );
		// The file is at least 5 ms old, so a 1 ms maximum age makes it STALE.
		run( Audio543652_PlaylistManager.class, load( 1L ) );
		// Truncated JSON replaces the saved file, so the next load reports ERROR_LOADING.
		FileOutputStream out = app.openFileOutput( FILE, Context.MODE_PRIVATE );
		out.write( "{\"timestamp\":".getBytes() );
		out.close();
		run( Audio543652_PlaylistManager.class, load( 0L ) );
		assertEquals( "[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts.toString() );
	}

	@Test
	public void expandWithoutAPlaylistFails()
	{
		Audio543652_PlaylistManager.setCurrentPlaylist( null );
		// Without a current playlist or any array extras, expanding fails with ERROR_EXPANDING and
		// leaves the playlist null.
		Intent intent = new Intent( M + "action.EXPAND", null, app, Audio543652_PlaylistManager.class );
		run( Audio543652_PlaylistManager.class, intent );
		assertEquals( "[ERROR ERROR_EXPANDING]", broadcasts.toString() );
		assertNull( Audio543652_PlaylistManager.getCurrentPlaylist() );
	}

	@Test
	public void audioServiceWaitingForThePlaylistGetsItExpanded()
	{
		AudioService service = Robolectric.buildService( AudioService.class ).create().get();
		for ( Class<? extends IntentService> manager : Arrays.asList( Audio543652_PlaylistManager.class, Audio543655_PlaylistManager.class, Audio543657_PlaylistManager.class,
			Audio543659_PlaylistManager.class, Audio543660_PlaylistManager.class, Audio543663_PlaylistManager.class, Audio543666_PlaylistManager.class ) )
		{
			// The service was asked to play the screen's playlist and plays what the manager hands over.
			String screen = manager.getSimpleName().substring( 0, 11 );
			// The service is made to wait for the same name that expand gives the seed playlist,
			// so the expanded result is meant for it.
			ReflectionHelpers.setField( service, "pendingPlaylistId", screen + "/playlist_0" );
			expand( manager );
			// assertSame shows the service now holds the very object the manager keeps, not a
			// copy; the screen name serves as the failure message.
			assertSame( screen, ReflectionHelpers.callStaticMethod( manager, "getCurrentPlaylist" ), service.getPlaylist() );
		}
	}
}
