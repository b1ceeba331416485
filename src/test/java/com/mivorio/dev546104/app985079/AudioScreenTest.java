/*
 * Tests each audio screen as a user drives it, and holds the shared harness that the other audio
 * screen tests use. open() clears the screen's preferences, creates a real AudioService, registers
 * its binder for bindService, and sets up the screen. pump() plays Android's part in starting
 * services. Each round idles the main looper and takes one started-service intent. It then runs a
 * playlist manager's onHandleIntent on the test thread, hands an AudioService intent to the one
 * player, or records any other intent in otherServices. Tests click rows, buttons, menus and
 * context menu entries through the helpers, then check the player and the views. All this state is
 * static and shared, so close() must run between screens.
 */
package com.mivorio.dev546104.app985079;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each audio screen as a user drives it, started as the home screen starts it. The screen's
 * playlist manager and the player run as the screen starts and binds them.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioScreenTest
{
	/** The audio screens these tests run over. */
	static final List<Class<? extends Activity>> SCREENS = Arrays.asList( Audio543652.class, Audio543655.class, Audio543657.class, Audio543659.class, Audio543660.class, Audio543663.class, Audio543666.class );

	/**
	 * The AudioService made by the latest open(); every screen binds to it and pump() sends it the
	 * player's intents.
	 */
	static AudioService player;
	/** Intents for services other than the player and the playlist managers, in order. */
	static List<Intent> otherServices = new ArrayList<Intent>();

	/** The screens and players opened by a test, closed after it (their receivers outlive the test otherwise). */
	static List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Player controllers are kept so that close() can destroy the services as well.
	 */
	static List<ServiceController<AudioService>> players = new ArrayList<ServiceController<AudioService>>();

	@After
	public void tearDown()
	{
		close();
	}

	static void close()
	{
		for ( ActivityController<? extends Activity> screen : screens )
		{
			// Screens go through pause, stop and destroy in lifecycle order, so their receivers
			// and bindings are released.
			screen.pause().stop().destroy();
		}
		for ( ServiceController<AudioService> controller : players )
		{
			controller.destroy();
		}
		// The lists are emptied so the next open() starts with nothing open.
		screens.clear();
		players.clear();
	}

	@Before
	public void setUp()
	{
		// The screens see mounted external storage.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// AsyncTasks run inline on the thread that executes them, so their results are ready once
		// pump() returns.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		// Every file-descriptor data source maps to the key "asset", so all assets share one
		// source for shadow metadata and playback.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset" );
		// Every source reports a 60000 ms duration, which the screen shows as "1:00".
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
	}

	static Activity open( Class<? extends Activity> screen ) throws Exception
	{
		// Whatever the previous screen or test left open is closed first.
		close();
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the screens' preferences keeps shuffle and repeat modes from carrying over
		// between screens.
		app.getSharedPreferences( "com.mivorio.dev546104.app985079.AudioActivity", 0 ).edit().clear().commit();
		otherServices.clear();
		ServiceController<AudioService> controller = Robolectric.buildService( AudioService.class ).create();
		players.add( controller );
		player = controller.get();
		// Binding to AudioService now returns this player's binder instead of starting a second
		// service.
		shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, AudioService.class ), player.onBind( new Intent() ) );
		// setup runs the screen through create, start, resume and becoming visible.
		ActivityController<? extends Activity> started = Robolectric.buildActivity( screen, new Intent( app, screen ) ).setup();
		screens.add( started );
		Activity activity = started.get();
		// Runs the services the screen started while it came up, such as its playlist manager.
		pump();
		return activity;
	}

	/** Runs posted work and the services the screen started, until nothing more is started. */
	@SuppressWarnings( "unchecked" )
	static void pump() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// At most 30 rounds; it returns as soon as no started service is waiting.
		for ( int round = 0; round < 30; round++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Intent intent = shadowOf( app ).getNextStartedService();
			if ( intent == null )
			{
				return;
			}
			String name = intent.getComponent().getClassName();
			if ( name.endsWith( "_PlaylistManager" ) )
			{
				// The manager is created but not started; its onHandleIntent is called by
				// reflection, so its work finishes on the test thread.
				Service manager = Robolectric.buildService( (Class<Service>)Class.forName( name ), intent ).create().get();
				Method handle = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
				handle.setAccessible( true );
				handle.invoke( manager, intent );
			}
			else if ( name.equals( AudioService.class.getName() ) )
			{
				// The round number gives each start a different start ID.
				player.onStartCommand( intent, 0, round + 1 );
			}
			else
			{
				// These intents are only recorded, so tests can check what the screen asked for,
				// such as the ringtone requests.
				otherServices.add( intent );
			}
		}
	}

	static RecyclerView list( Activity activity )
	{
		RecyclerView recycler = (RecyclerView)activity.findViewById( R.id.recycler );
		// A 4000-pixel height lays out far more rows than a screen would, so
		// findViewHolderForAdapterPosition finds rows further down.
		recycler.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 4000, View.MeasureSpec.EXACTLY ) );
		recycler.layout( 0, 0, 480, 4000 );
		return recycler;
	}

	static AudioItem item( Activity activity, int position )
	{
		// The adapter's item, not a copy, so tests can change a row's type or URI in place.
		return ( (AudioListAdapter)list( activity ).getAdapter() ).getItem( position );
	}

	/** The first row that plays an asset. */
	static int asset( Activity activity )
	{
		int row = 0;
		// Scans from the top; row 0 is returned when the first row is already an asset.
		while ( !item( activity, row ).isAsset() )
		{
			row++;
		}
		return row;
	}

	/** Makes the last row a live stream at the given URL, and returns it. */
	static int live( Activity activity, String url )
	{
		// The last row is changed in place and its index returned.
		int row = list( activity ).getAdapter().getItemCount() - 1;
		item( activity, row ).type = AudioItem.Type.LIVE;
		item( activity, row ).uri = url;
		return row;
	}

	/** Long-presses a row and picks the context menu entry of the given group. */
	static void contextMenu( Activity activity, int position, int group ) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder( activity );
		// The row's view fills the menu through the screen's context menu listener.
		list( activity ).findViewHolderForAdapterPosition( position ).itemView.createContextMenu( menu );
		for ( int i = 0; i < menu.size(); i++ )
		{
			MenuItem entry = menu.getItem( i );
			if ( entry.getGroupId() == group )
			{
				// Each entry's item ID is the row's position, which the screen uses to find the
				// track.
				assertEquals( position, entry.getItemId() );
				activity.onContextItemSelected( entry );
				// The screen may start services from the menu pick, so they are run before
				// returning.
				pump();
				return;
			}
		}
		throw new AssertionError( "no context menu entry of group " + group );
	}

	static String text( View root, int id )
	{
		TextView view = (TextView)root.findViewById( id );
		// An invisible or gone view counts as no text, which lets tests assert null for hidden
		// fields.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static String text( Activity activity, int id )
	{
		return text( activity.getWindow().getDecorView(), id );
	}

	static void click( Activity activity, int id ) throws Exception
	{
		activity.findViewById( id ).performClick();
		pump();
	}

	static boolean shows( Activity activity, int id )
	{
		return activity.findViewById( id ).getVisibility() == View.VISIBLE;
	}

	/** The texts of the track info dialog that is open, by view id; the dialog is then closed with OK. */
	static java.util.Map<Integer, String> trackInfo( Activity activity ) throws Exception
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must be an AlertDialog that is still showing.
		assertTrue( dialog instanceof AlertDialog && dialog.isShowing() );
		java.util.Map<Integer, String> texts = new java.util.HashMap<Integer, String>();
		for ( int id : new int[]{ R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text } )
		{
			// Texts are looked up inside the dialog's scroll view, so views of the same ID in the
			// screen are not picked up.
			texts.put( id, text( dialog.findViewById( R.id.scrollview ), id ) );
		}
		( (AlertDialog)dialog ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Runs whatever the OK button posted.
		pump();
		// Robolectric's showDialog prepares a dialog only when it creates it.
		activity.removeDialog( 2 );
		return texts;
	}

	static String[] titles( Activity activity )
	{
		// Each screen's titles come from the array named after its class, for example
		// "Audio543652_track_titles".
		String name = activity.getClass().getSimpleName() + "_track_titles";
		return activity.getResources().getStringArray( activity.getResources().getIdentifier( name, "array", activity.getPackageName() ) );
	}

	static HttpServer serve( int status, String page ) throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// Every path gets the same status and page, so the stream URL and any statistics page both
		// get them.
		server.createContext( "/", exchange -> {
			byte[] body = page.getBytes( "UTF-8" );
			// The status is sent with the exact body length before the body is written.
			exchange.sendResponseHeaders( status, body.length );
			OutputStream out = exchange.getResponseBody();
			out.write( body );
			out.close();
		} );
		server.start();
		return server;
	}

	@Test
	public void playlistShowsAndControlsFollowThePlayer() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			String[] titles = titles( activity );
			RecyclerView recycler = list( activity );
			// At least as many rows as titles, since a playlist may hold more rows than the title
			// array.
			assertTrue( recycler.getAdapter().getItemCount() >= titles.length );
			assertEquals( titles[ 0 ], text( recycler.findViewHolderForAdapterPosition( 0 ).itemView, R.id.row_title ) );
			assertEquals( activity.getString( R.string.no_track ), text( activity, R.id.track_title ) );

			recycler.findViewHolderForAdapterPosition( 0 ).itemView.performClick();
			pump();
			// While playing, the screen shows Pause and hides Play.
			assertTrue( screen.getName(), player.isPlaying() && shows( activity, R.id.pause ) && !shows( activity, R.id.play ) );
			assertEquals( player.getTrackTitle(), text( activity, R.id.track_title ) );
			// The 60000 ms duration from setUp gives "1:00".
			assertEquals( "1:00", text( activity, R.id.time_total ) );

			SeekBar seekBar = (SeekBar)activity.findViewById( R.id.seekbar );
			// fromUser is true, so the screen treats the change as a user's seek.
			shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 5000, true );
			pump();
			// 5000 ms is shown as "0:05".
			assertEquals( "0:05", text( activity, R.id.time_current ) );
			// The player's position is allowed a margin of up to 1000 ms.
			assertTrue( Math.abs( player.getPosition() - 5000 ) < 1000 );

			click( activity, R.id.pause );
			assertTrue( player.isPaused() && shows( activity, R.id.play ) );
			// After 600 ms of clock time while paused, the elapsed time is hidden.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
			assertEquals( View.INVISIBLE, activity.findViewById( R.id.time_current ).getVisibility() );
			click( activity, R.id.play );
			assertTrue( player.isPlaying() && shows( activity, R.id.pause ) );
			// Play resumes near 5000 ms rather than from the start.
			assertTrue( Math.abs( player.getPosition() - 5000 ) < 1000 );
			assertEquals( View.VISIBLE, activity.findViewById( R.id.time_current ).getVisibility() );

			// After a pause (and Play), the neighbouring track starts at its beginning.
			click( activity, R.id.next );
			assertTrue( AudioItem.areSame( item( activity, 1 ), player.getCurrentItem() ) );
			assertTrue( player.getPosition() < 1000 );
			assertEquals( player.getTrackTitle(), text( activity, R.id.track_title ) );
			// Seeks the second track to 5000 ms before pausing, so the next check shows that Prev
			// resets the position.
			shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 5000, true );
			click( activity, R.id.pause );
			click( activity, R.id.prev );
			assertTrue( AudioItem.areSame( item( activity, 0 ), player.getCurrentItem() ) );
			assertTrue( player.getPosition() < 1000 );

			shadowOf( activity ).clickMenuItem( R.id.stop );
			pump();
			// After Stop, Play shows again and the elapsed time is reset to "0:00".
			assertTrue( player.isStopped() && shows( activity, R.id.play ) );
			assertEquals( "0:00", text( activity, R.id.time_current ) );
		}
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysOnceNotAgainWhenTheScreenIsRecreated() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			open( screen );
			// The launch intent asks for row 1 through the AutoPlayTrack extra.
			ActivityController<? extends Activity> launched = Robolectric.buildActivity( screen, new Intent( RuntimeEnvironment.getApplication(), screen ).putExtra( "AutoPlayTrack", 1 ) ).setup();
			screens.add( launched );
			pump();
			assertTrue( screen.getName(), AudioItem.areSame( item( launched.get(), 1 ), player.getCurrentItem() ) );

			list( launched.get() ).findViewHolderForAdapterPosition( 0 ).itemView.performClick();
			pump();
			// The recreated screen gets its launch intent again, extra included.
			launched.recreate();
			pump();
			// Row 0, picked after launch, is still current, so the extra did not play row 1 a
			// second time.
			assertTrue( screen.getName(), AudioItem.areSame( item( launched.get(), 0 ), player.getCurrentItem() ) );
		}
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			android.content.SharedPreferences prefs = activity.getSharedPreferences( "com.mivorio.dev546104.app985079.AudioActivity", 0 );
			shadowOf( activity ).clickMenuItem( R.id.shuffle_mode_on );
			// The mode is stored in the screen's preferences by its enum name.
			assertEquals( "SHUFFLE", prefs.getString( "PLAYLIST_MODE", null ) );
			// The shuffle indicator turns shuffle off again and says so in a toast.
			click( activity, R.id.indicator_shuffle );
			assertEquals( activity.getString( R.string.audio_shuffle_is_off ), ShadowToast.getTextOfLatestToast() );
			assertEquals( "SEQUENTIAL", prefs.getString( "PLAYLIST_MODE", null ) );

			// Each tap on the repeat indicator moves to the next mode; the icon and the toast
			// change with it.
			click( activity, R.id.indicator_repeat );
			assertEquals( activity.getString( R.string.repeating_current_song ), ShadowToast.getTextOfLatestToast() );
			android.widget.ImageView repeat = (android.widget.ImageView)activity.findViewById( R.id.indicator_repeat );
			assertEquals( R.drawable.ic_repeat_one_black_24dp, shadowOf( repeat.getDrawable() ).getCreatedFromResId() );
			click( activity, R.id.indicator_repeat );
			assertEquals( activity.getString( R.string.repeating_all_songs ), ShadowToast.getTextOfLatestToast() );
			assertEquals( R.drawable.ic_repeat_black_24dp, shadowOf( repeat.getDrawable() ).getCreatedFromResId() );
			shadowOf( activity ).clickMenuItem( R.id.repeat_mode_off );
			assertEquals( "OFF", prefs.getString( "REPEAT_MODE", null ) );
			// The menu's repeat choice reaches the player as well as the preferences.
			assertEquals( Playlist.RepeatMode.OFF, player.getRepeatMode() );

			shadowOf( activity ).clickMenuItem( R.id.goto_current_track );
			// With nothing playing, going to the current track only shows a toast.
			assertEquals( activity.getString( R.string.no_current_track ), ShadowToast.getTextOfLatestToast() );
		}
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatistics() throws Exception
	{
		// Metadata is keyed by a file-descriptor source, which the setUp transform maps to
		// "asset", so every asset reports this artist.
		ShadowMediaMetadataRetriever.addMetadata( DataSource.toDataSource( new FileDescriptor(), 0, 0 ), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist" );
		// A single statistics line of comma-separated fields whose last field, the title, itself
		// holds a comma.
		HttpServer server = serve( 200, "<html><body>5,1,10,100,4,128,Song, with comma</body></html>" );
		try
		{
			for ( Class<? extends Activity> screen : SCREENS )
			{
				Activity activity = open( screen );
				contextMenu( activity, asset( activity ), 6 );
				java.util.Map<Integer, String> info = trackInfo( activity );
				assertEquals( "Some Artist", info.get( R.id.artist_text ) );
				assertEquals( null, info.get( R.id.album_text ) );

				int live = live( activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" );
				contextMenu( activity, live, 6 );
				info = trackInfo( activity );
				// The title keeps its own comma, so it ends with "Song, with comma".
				assertTrue( info.get( R.id.title_text ).endsWith( "Song, with comma" ) );
				// The listener figures 5 and 4 from the line appear in the shown statistics.
				assertTrue( info.get( R.id.shoutcast_text ).contains( activity.getString( R.string.metadata_current_listeners, 5, 4 ) ) );
			}
		}
		finally
		{
			server.stop( 0 );
		}
	}

	static void writeSettings( Application app, int mode )
	{
		// Sets the write-settings app op for this app, which decides whether the screen asks for
		// that permission.
		shadowOf( app.getSystemService( AppOpsManager.class ) ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode );
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundAfterThePrompts() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		for ( Class<? extends Activity> screen : SCREENS )
		{
			// Storage is denied and write settings refused, so setting a ringtone first needs both
			// prompts.
			shadowOf( app ).denyPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
			writeSettings( app, AppOpsManager.MODE_ERRORED );
			Activity activity = open( screen );
			int track = asset( activity );
			// Context menu group 1 asks to set the ringtone.
			contextMenu( activity, track, 1 );
			AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
			assertEquals( activity.getString( R.string.write_settings_permission_request ), ( (TextView)prompt.findViewById( android.R.id.message ) ).getText().toString() );
			prompt.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
			pump();
			// Accepting the prompt opens the system's write-settings screen for a result.
			Intent settings = shadowOf( activity ).getNextStartedActivityForResult().intent;
			assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction() );

			writeSettings( app, AppOpsManager.MODE_ALLOWED );
			// Coming back with the setting now allowed moves on to the storage permission request.
			shadowOf( activity ).receiveResult( settings, Activity.RESULT_OK, null );
			assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf( activity ).getLastRequestedPermission().requestedPermissions[ 0 ] );
			shadowOf( app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
			// Grants the request with code 1, which carries the ringtone request started earlier.
			activity.onRequestPermissionsResult( 1, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED } );
			pump();
			// Groups 2 and 3 set the notification and alarm sounds; both permissions are in place
			// by now.
			contextMenu( activity, track, 2 );
			contextMenu( activity, track, 3 );
			// 1, 2 and 4 are the values of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
			// TYPE_ALARM, in the order the requests were made.
			int[] types = { 1, 2, 4 };
			assertEquals( 3, otherServices.size() );
			for ( int i = 0; i < 3; i++ )
			{
				Intent set = otherServices.get( i );
				assertEquals( SetRingtoneService.class.getName(), set.getComponent().getClassName() );
				assertEquals( types[ i ], set.getIntExtra( "com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_TYPE", 0 ) );
				// Each request carries the chosen row's track.
				assertTrue( item( activity, track ).isSameAs( (AudioItem)set.getParcelableExtra( "com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_ITEM" ) ) );
			}

			// A live stream cannot be set: only a toast appears, and the count of started services
			// stays at 3.
			contextMenu( activity, live( activity, "http://127.0.0.1:1/" ), 1 );
			assertEquals( activity.getString( R.string.unable_to_set_live_stream, activity.getString( R.string.ringtone ) ), ShadowToast.getTextOfLatestToast() );
			assertEquals( 3, otherServices.size() );
		}
	}

	@Test
	public void sharesThePlayingTrackAndARow() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			list( activity ).findViewHolderForAdapterPosition( 1 ).itemView.performClick();
			pump();
			shadowOf( activity ).clickMenuItem( R.id.share );
			Intent share = shadowOf( activity ).getNextStartedActivity();
			assertEquals( Intent.ACTION_SEND, share.getAction() );
			// The share text starts with the playing track's title.
			assertTrue( share.getStringExtra( Intent.EXTRA_TEXT ).startsWith( activity.getString( R.string.listening_to, player.getTrackTitle() ) ) );

			// Context menu group 4 shares that row's track instead of the playing one.
			contextMenu( activity, 0, 4 );
			share = shadowOf( activity ).getNextStartedActivity();
			assertTrue( share.getStringExtra( Intent.EXTRA_TEXT ).startsWith( activity.getString( R.string.listening_to, item( activity, 0 ).title ) ) );
		}
	}

	@Test
	public void refreshRebuildsThePlaylist() throws Exception
	{
		for ( Class<? extends Activity> screen : SCREENS )
		{
			Activity activity = open( screen );
			RecyclerView recycler = list( activity );
			AudioItem before = item( activity, 0 );
			shadowOf( activity ).clickMenuItem( R.id.refresh );
			pump();
			assertTrue( recycler.getAdapter().getItemCount() >= titles( activity ).length );
			// Refresh builds new item objects for the same tracks.
			assertTrue( before != item( activity, 0 ) && before.isSameAs( item( activity, 0 ) ) );
			if ( !Arrays.asList( Audio543652.class, Audio543657.class, Audio543663.class ).contains( screen ) )
			{
				// The others' lists hold no .m3u, so their menus offer no Refresh.
				continue;
			}

			// Refresh while a track plays keeps its row current, and Next goes on to the row after it.
			list( activity ).findViewHolderForAdapterPosition( 1 ).itemView.performClick();
			pump();
			shadowOf( activity ).clickMenuItem( R.id.refresh );
			pump();
			View row = list( activity ).findViewHolderForAdapterPosition( 1 ).itemView;
			// The playing row keeps both its place and its highlight, shown as a non-zero
			// background colour.
			assertTrue( screen.getName(), AudioItem.areSame( item( activity, 1 ), player.getCurrentItem() ) && ( (android.graphics.drawable.ColorDrawable)row.getBackground() ).getColor() != 0 );
			click( activity, R.id.next );
			// Next goes from row 1 to row 2 of the rebuilt list.
			assertTrue( AudioItem.areSame( item( activity, 2 ), player.getCurrentItem() ) );
		}
	}
}
