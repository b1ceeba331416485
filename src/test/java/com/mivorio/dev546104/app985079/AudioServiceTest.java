/*
 * Runs AudioService under Robolectric with a faked media player in which every asset loads and the
 * live stream's address fails with an IOException. setUp records, in arrival order, the state,
 * title and error strings from the service's local broadcasts, then builds a playlist from
 * resource arrays and hands it to a freshly created service. Tests drive the service through send,
 * which calls onStartCommand directly and then drains the main looper so that queued preparation,
 * completion and broadcast work runs before the assertions. finishTrack moves the clock past a
 * track's end.
 */
package com.mivorio.dev546104.app985079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith( RobolectricTestRunner.class )
public class AudioServiceTest
{
	/**
	 * Package prefix that action, extra and broadcast names are built from, e.g. P +
	 * "extra.TRACK_INDEX".
	 */
	private static final String P = "com.mivorio.dev546104.app985079.";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	/** The states, titles and errors the service broadcast, in order. */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Every track plays for 300 ms, but the live stream cannot be reached.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		// The second MediaInfo argument is a preparation delay of 0, so preparation completes as
		// soon as the looper idles; the 300 is what getDuration reports.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 300, 0 ) );
		// With this registered, setting the stream as data source throws, which yields the "Unable
		// to play Live radio" broadcast in the first test.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "http://example.com:8000/" ), new IOException( "unreachable" ) );
		IntentFilter filter = new IntentFilter();
		for ( String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" } )
		{
			filter.addAction( P + "broadcast." + action );
		}
		// A filter matches only intents whose every category it holds, so adding the default
		// category lets broadcasts tagged with it still arrive.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// One broadcast can carry several of these extras; each is appended in this fixed
				// order, so a single intent may add more than one entry.
				for ( String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" } )
				{
					if ( intent.hasExtra( P + "extra." + extra ) )
					{
						broadcasts.add( intent.getStringExtra( P + "extra." + extra ) );
					}
				}
			}
		}, filter );

		// The tests rely on this playlist's order: Low tone at index 0, High tone at 1, and the
		// live stream last.
		playlist = build( "Audio543652/playlist_0", R.array.Audio543652_track_files, R.array.Audio543652_track_titles, R.array.Audio543652_track_descriptions, R.array.Audio543652_track_types );
		// Only onCreate runs here; commands are delivered later by calling onStartCommand by hand.
		service = Robolectric.buildService( AudioService.class ).create().get();
		service.setPlaylist( playlist );
	}

	/**
	 * Fills an expander with the name and the four parallel resource arrays, then builds the
	 * playlist from them.
	 */
	private Playlist build( String name, int files, int titles, int descriptions, int types )
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( app );
		expander.name = name;
		return expander.addTracks( app, files, titles, descriptions, types ).build();
	}

	/** Plays screen 543657's four tones and chimes, all playable. */
	private void useAssetsOnly()
	{
		playlist = build( "Audio543657/playlist_2", R.array.Audio543657_track_files, R.array.Audio543657_track_titles, R.array.Audio543657_track_descriptions, R.array.Audio543657_track_types );
		// Replaces the setUp playlist, so index 3 is now the last track and the live stream is out
		// of play.
		service.setPlaylist( playlist );
	}

	/**
	 * Uses startId 1 every time; the idle is needed because LocalBroadcastManager delivers through
	 * a main-looper handler, so nothing would be recorded without it.
	 */
	private void send( String action, int index )
	{
		Intent intent = new Intent( action, null, app, AudioService.class );
		intent.putExtra( P + "extra.TRACK_INDEX", index );
		service.onStartCommand( intent, 0, 1 );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private void finishTrack()
	{
		// 350 ms is 50 ms past the 300 ms track length, so the track's completion fires exactly
		// once during the wait.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 350 ) );
	}

	@Test
	public void playsPausesAndMovesBetweenTracks()
	{
		// The recorded order for one start is the title, then Preparing, then Playing.
		send( service.getPlayAction(), -1 );
		assertTrue( service.isPlaying() );
		assertEquals( 300, service.getDuration() );
		assertEquals( "[Low tone, Preparing, Playing]", broadcasts.toString() );
		send( service.getPauseAction(), 0 );
		assertTrue( service.isPaused() );
		send( service.getPlayAction(), 0 );
		send( service.getNextAction(), 0 );
		assertEquals( "High tone", service.getTrackTitle() );
		send( service.getPreviousAction(), 0 );
		// Before the first track comes the last, the live stream: it fails, and the next one plays.
		send( service.getPreviousAction(), 0 );
		assertEquals( 0, playlist.getCurrentIndex() );
		assertEquals( 0, service.errorCount );
		send( service.getStopAction(), 0 );
		// The failed stream produces Live radio, Stopped and the error text; playback then returns
		// to Low tone, and the last Stopped comes from the stop action.
		assertEquals( "[Low tone, Preparing, Playing, Paused, Playing, High tone, Preparing, Playing, Low tone, Preparing, Playing, "
			+ "Live radio, Stopped, Unable to play Live radio, Low tone, Preparing, Playing, Stopped]", broadcasts.toString() );
	}

	@Test
	public void finishedTrackFollowsTheRepeatMode()
	{
		useAssetsOnly();
		// In the default repeat mode, finishing the last track stops playback and leaves no
		// current index (-1).
		send( service.getPlayAction(), 3 );
		finishTrack();
		assertTrue( service.isStopped() );
		assertEquals( -1, playlist.getCurrentIndex() );

		// ONE_TRACK replays the finished track, so High tone at index 1 is still playing after it
		// ends.
		service.setRepeatMode( Playlist.RepeatMode.ONE_TRACK );
		send( service.getPlayAction(), 1 );
		finishTrack();
		assertTrue( service.isPlaying() );
		assertEquals( "High tone", service.getCurrentItem().title );

		// ALL_TRACKS wraps from index 3 back to Low tone at index 0.
		service.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS );
		send( service.getPlayAction(), 3 );
		finishTrack();
		assertEquals( "Low tone", service.getCurrentItem().title );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne()
	{
		useAssetsOnly();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Set before shuffle, so the shuffled order can start at index 2.
		playlist.setCurrentIndex( 2 );
		playlist.shuffle();
		send( service.getPlayAction(), 2 );
		Set<Integer> played = new HashSet<Integer>();
		// The starting track plus three next steps cover all four tracks; a fourth next wraps back
		// to index 2.
		for ( int i = 0; i < 3; i++ )
		{
			played.add( playlist.getCurrentIndex() );
			send( service.getNextAction(), 0 );
		}
		played.add( playlist.getCurrentIndex() );
		assertEquals( 4, played.size() );
		send( service.getNextAction(), 0 );
		assertEquals( 2, playlist.getCurrentIndex() );
	}

	@Test
	public void playsAnotherPlaylistOnceItsManagerLoadsIt()
	{
		// The play intent names a playlist the service does not hold, along with the manager's
		// prefix and a PendingIntent that loads it from the JSON file.
		Intent load = Audio543652_PlaylistManager.createLoadIntent( app, "Audio543652_playlist.json" );
		Intent play = new Intent( service.getPlayAction(), null, app, AudioService.class );
		play.putExtra( P + "extra.TRACK_INDEX", 1 );
		play.putExtra( P + "extra.PLAYLIST_ID", "Audio543657/playlist_2" );
		play.putExtra( P + "extra.PLAYLIST_MANAGER_PREFIX", Audio543652_PlaylistManager.getActionPrefix() );
		play.putExtra( P + "extra.TITLE", "High tone" );
		// Request code 1 with flags 0; sending this intent is what starts the manager service
		// checked below.
		play.putExtra( P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( app, 1, load, 0 ) );
		service.onStartCommand( play, 0, 1 );
		assertEquals( load.getAction(), shadowOf( app ).getNextStartedService().getAction() );

		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander( app );
		other.name = "Audio543657/playlist_2";
		Playlist loaded = other.addTracks( app, R.array.Audio543657_track_files, R.array.Audio543657_track_titles, R.array.Audio543657_track_descriptions, R.array.Audio543657_track_types ).build();
		// The loaded playlist is handed over through the static onPlaylistLoaded; isSame then
		// matches it to the service's playlist, and TRACK_INDEX 1 becomes current.
		AudioService.onPlaylistLoaded( loaded );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( service.isPlaying() );
		assertTrue( loaded.isSame( service.getPlaylist() ) );
		assertEquals( 1, loaded.getCurrentIndex() );
	}
}
