/*
 * Tests the audio screens' track info dialog where the info cannot be had. A stream whose
 * statistics fetch fails, either with a 404 or with a 200 page that has no statistics line, must
 * still show its title and fetch only once. An asset that cannot be opened must show its title
 * alone. A screen recreated while an asset's info task is still pending must show the title.
 * Opening the info dialog with nothing selected must show a toast instead. Every pass uses
 * AudioScreenTest's static helpers and state, and context menu group 6 opens the track info.
 */
package com.mivorio.dev546104.app985079;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.mivorio.dev546104.app985079.AudioScreenTest.SCREENS;
import static com.mivorio.dev546104.app985079.AudioScreenTest.contextMenu;
import static com.mivorio.dev546104.app985079.AudioScreenTest.asset;
import static com.mivorio.dev546104.app985079.AudioScreenTest.item;
import static com.mivorio.dev546104.app985079.AudioScreenTest.live;
import static com.mivorio.dev546104.app985079.AudioScreenTest.open;
import static com.mivorio.dev546104.app985079.AudioScreenTest.pump;
import static com.mivorio.dev546104.app985079.AudioScreenTest.serve;
import static com.mivorio.dev546104.app985079.AudioScreenTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The error paths of the audio screens' track info: a stream whose statistics cannot be had, an
 * asset that cannot be opened, and no selected item.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioScreenRulesTest
{
	@Before
	public void setUp()
	{
		// Reuses AudioScreenTest's shadow setup; tearDown below does its cleanup too.
		new AudioScreenTest().setUp();
	}

	@After
	public void tearDown()
	{
		AudioScreenTest.close();
	}

	@Test
	public void aFailedStatisticsFetchStillShowsTheTrackAndIsNotRepeated() throws Exception
	{
		// Each status gets its own server, stopped in the finally block.
		for ( int status : new int[]{ 404, 200 } )
		{
			// 404: no page (-1); 200 with no statistics line (-3).
			HttpServer server = serve( status, "<html><body>no statistics</body></html>" );
			// A one-element array so that the handler lambda can count requests.
			int[] requests = { 0 };
			// Requests under /7.html are counted and answered with the status and no body.
			server.createContext( "/7.html", exchange -> {
				requests[ 0 ]++;
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders( status, -1 );
				exchange.close();
			} );
			try
			{
				for ( Class<? extends Activity> screen : SCREENS )
				{
					// The count is reset so that each screen is checked on its own.
					requests[ 0 ] = 0;
					Activity activity = open( screen );
					int live = live( activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" );
					// The info is asked for twice; the request check after the loop shows the
					// failure was kept.
					for ( int i = 0; i < 2; i++ )
					{
						contextMenu( activity, live, 6 );
						Map<Integer, String> info = trackInfo( activity );
						assertEquals( item( activity, live ).title, info.get( R.id.title_text ) );
						assertNull( info.get( R.id.shoutcast_text ) );
					}
					// Two dialogs, one request: the second dialog did not fetch again.
					assertEquals( 1, requests[ 0 ] );
				}
			}
			finally
			{
				server.stop( 0 );
			}
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheTitleAlone() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			int track = asset( activity );
			// Points the asset row at a file that does not exist, so opening it fails.
			item( activity, track ).uri = "no-such-file.mp3";
			contextMenu( activity, track, 6 );
			Map<Integer, String> info = trackInfo( activity );
			assertEquals( item( activity, track ).title, info.get( R.id.title_text ) );
			assertNull( info.get( R.id.artist_text ) );
		}
	}

	@Test
	public void aScreenRecreatedWhileAnAssetsInfoIsFetchedAndItsPlaylistLoadsShowsTheTitle() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			int track = asset( activity );
			String title = item( activity, track ).title;
			// An executor that drops every task, so the info task the menu starts never runs.
			ShadowPausedAsyncTask.overrideExecutor( task -> {} );
			contextMenu( activity, track, 6 );
			// Later tasks run inline again, as the shared setup has them.
			ShadowPausedAsyncTask.overrideExecutor( Runnable::run );

			// The state the platform saves with the spinner (dialog 3) open; Robolectric keeps its
			// own record of shown dialogs, so the platform's part is added here.
			Bundle state = new Bundle();
			// The first controller is the one open() just made for this screen.
			AudioScreenTest.screens.get( 0 ).saveInstanceState( state );
			Bundle dialogs = new Bundle();
			dialogs.putIntArray( "android:savedDialogIds", new int[]{ 3 } );
			dialogs.putBundle( "android:dialog_3", new Bundle() );
			state.putBundle( "android:savedDialogs", dialogs );
			// The saved state is passed to create and restoreInstanceState, in that order, as a
			// restart would.
			ActivityController<? extends Activity> again = Robolectric.buildActivity( screen, new Intent( activity, screen ) ).create( state ).start().restoreInstanceState( state );
			AudioScreenTest.screens.add( again );
			shadowOf( Looper.getMainLooper() ).idle();
			// The title shows even though the first instance's info task never finished.
			assertEquals( screen.getName(), title, trackInfo( again.get() ).get( R.id.title_text ) );
		}
	}

	@Test
	public void trackInfoWithNoSelectedItemSaysSo() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			// Dialog 3 is asked for directly, with no row chosen through the context menu.
			activity.showDialog( 3 );
			pump();
			assertEquals( activity.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		}
	}
}
