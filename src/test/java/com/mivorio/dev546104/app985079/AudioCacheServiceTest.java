/*
 * Checks AudioCacheService's download, cache, delete, cancel, save and load flows against a local
 * HttpServer. The server has three paths: /track.mp3 serves 40000 audio bytes, /page.mp3 serves
 * the same body typed as HTML, and /slow.mp3 stalls halfway until released. Each test sends
 * intents to one created AudioCacheService through its controller. It then takes the helper
 * services that service starts from the shadow application's queue, creates them, and waits on
 * their worker loopers. Finally it checks the collected broadcasts, the files and the static cache
 * maps. Two latches tie the server threads to the test: requested opens once half a body is out,
 * and release lets a stalled body finish.
 */
package com.mivorio.dev546104.app985079;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService by intent, as the screens do, and runs each service it starts the way
 * Android would, against an HTTP server on 127.0.0.1.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by every action and extra name the cache services use.
	 */
	private static final String P = "com.mivorio.dev546104.app985079.";
	/**
	 * Content-Length of every response; the body goes out as two halves of 20000 zero bytes.
	 */
	private static final int SIZE = 40000;

	/**
	 * Opens when any response has sent its first half, which the cancel test uses to know the
	 * download is under way.
	 */
	private final CountDownLatch requested = new CountDownLatch( 1 );
	/**
	 * Opened by the cancel test and again in tearDown, so a stalled /slow.mp3 handler never waits
	 * out its full 10 seconds after a test.
	 */
	private final CountDownLatch release = new CountDownLatch( 1 );
	/**
	 * Filled on the main looper in delivery order, so a test sees broadcasts only after that
	 * looper is idled.
	 */
	private final List< Intent > broadcasts = new ArrayList<>();
	/**
	 * The receiver only records intents; each test filters them by action afterwards.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			broadcasts.add( intent );
		}
	};
	private Application app;
	private HttpServer server;
	private ServiceController< AudioCacheService > controller;
	private AudioCacheService service;
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; uri() reads it back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/track.mp3", exchange -> respond( exchange, "audio/mpeg", false ) );
		server.createContext( "/page.mp3", exchange -> respond( exchange, "text/html; charset=utf-8", false ) );
		server.createContext( "/slow.mp3", exchange -> respond( exchange, "audio/mpeg", true ) );
		// A thread pool lets a stalled /slow.mp3 response block without holding up other requests.
		server.setExecutor( Executors.newCachedThreadPool() );
		server.start();
		IntentFilter filter = new IntentFilter();
		// The filter accepts all seven cache, downloader and loader broadcast actions, each under
		// the prefix.
		for( String action : new String[]{ "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED" } )
			filter.addAction( P + action );
		// The services add CATEGORY_DEFAULT to their broadcasts, and a filter must accept every
		// category an intent carries.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( receiver, filter );
		// the cache maps are held across services, so each test starts without those of the last
		ReflectionHelpers.setStaticField( AudioCacheService.class, "cacheMaps", null );
		// Only onCreate runs here; each command is delivered later by send().
		controller = Robolectric.buildService( AudioCacheService.class ).create();
		service = controller.get();
	}

	@After
	public void tearDown()
	{
		// The service is destroyed while the receiver is still registered, so broadcasts sent
		// during destroy are still recorded.
		controller.destroy();
		LocalBroadcastManager.getInstance( app ).unregisterReceiver( receiver );
		// Frees a handler that may still be stalled mid-body before the server stops.
		release.countDown();
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop( 0 );
	}

	private void respond( HttpExchange exchange, String type, boolean slow ) throws IOException
	{
		exchange.getResponseHeaders().set( "Content-Type", type );
		// The length is announced as SIZE before any byte is written, so a client that stops early
		// sees a short body.
		exchange.sendResponseHeaders( 200, SIZE );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( new byte[ SIZE / 2 ] );
			out.flush();
			// Counted down after the first half is flushed, so by then the client has begun
			// reading.
			requested.countDown();
			if( slow )
				release.await( 10, TimeUnit.SECONDS );
			out.write( new byte[ SIZE / 2 ] );
		}
		catch( IOException | InterruptedException ignored )
		{
			// the client stopped reading
		}
	}

	private String uri( String path )
	{
		// The full URL is also the key the cache uses for the item.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send( String action, String extra, String value )
	{
		// An explicit intent carrying the action; each call raises startId, so the service sees a
		// new start ID for each command.
		Intent intent = new Intent( P + "AudioCache.action." + action, null, app, AudioCacheService.class );
		intent.putExtra( P + "extra." + extra, value );
		controller.withIntent( intent ).startCommand( 0, ++startId );
		// Delivers the broadcasts and other main-thread work the command posted.
		shadowOf( getMainLooper() ).idle();
	}

	/** Creates the next service the cache service started and hands it its intent. */
	private < T extends IntentService > ServiceController< T > startNext( Class< T > type )
	{
		// Checks the type so that a service started out of the expected order fails here, not
		// later.
		Intent next = shadowOf( app ).getNextStartedService();
		assertEquals( type.getName(), next.getComponent().getClassName() );
		// startCommand only queues the intent on the worker; finish() waits for it to be handled.
		return Robolectric.buildService( type, next ).create().startCommand( 0, 1 );
	}

	/** Waits until the service's worker thread has handled all its intents, then delivers the broadcasts. */
	private void finish( ServiceController< ? extends IntentService > started )
	{
		// IntentService keeps its worker looper in a private field, so it is read by reflection.
		Looper worker = ReflectionHelpers.getField( started.get(), "mServiceLooper" );
		shadowOf( worker ).idle();
		// LocalBroadcastManager delivers on the main looper, so broadcasts sent from the worker
		// reach the receiver only after this.
		shadowOf( getMainLooper() ).idle();
	}

	private List< Intent > received( String action )
	{
		List< Intent > found = new ArrayList<>();
		for( Intent intent : broadcasts )
			if( intent.getAction().equals( P + action ) )
				found.add( intent );
		return found;
	}

	private String download( String track )
	{
		// The download is started, its FileDownloader created, and both run to the end before the
		// URL is returned.
		String from = uri( track );
		send( "DOWNLOAD", "FROM_URI", from );
		finish( startNext( FileDownloader.class ) );
		return from;
	}

	private void awaitDeleted() throws InterruptedException
	{
		// The delete is not driven by any looper the test idles, so this polls: 500 tries of 10 ms
		// each give up after about 5 seconds.
		for( int i = 0; i < 500 && received( "AudioCache.broadcast.DELETED" ).isEmpty(); i++ )
		{
			Thread.sleep( 10 );
			shadowOf( getMainLooper() ).idle();
		}
	}

	@Test
	public void downloadStoresTheTrackAndASecondDownloadFindsItInTheCache()
	{
		String from = download( "/track.mp3" );

		assertEquals( 1, received( "AudioCache.broadcast.DOWNLOADED" ).size() );
		File file = new File( service.getFilePath( from ) );
		assertEquals( new File( service.getCachePath() ), file.getParentFile() );
		// The whole 40000-byte body reached the file.
		assertEquals( SIZE, file.length() );
		assertTrue( service.getItem( from ).downloaded );
		assertEquals( CacheItem.ItemState.DOWNLOADED, service.getItem( from ).state );
		assertTrue( shadowOf( service ).isForegroundStopped() );

		// A second request for the same URL is answered from the cache.
		send( "DOWNLOAD", "FROM_URI", from );
		assertEquals( file.getPath(), received( "AudioCache.broadcast.ALREADY_IN_CACHE" ).get( 0 ).getStringExtra( P + "extra.TO_PATH" ) );
		// No second FileDownloader was started for the cached track.
		assertNull( shadowOf( app ).getNextStartedService() );
		// the answer from the cache leaves no download notification behind
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}

	@Test
	public void deleteRemovesTheCachedFile() throws InterruptedException
	{
		String from = download( "/track.mp3" );
		File file = new File( service.getFilePath( from ) );

		send( "DELETE", "FROM_URI", from );
		awaitDeleted();
		assertEquals( from, received( "AudioCache.broadcast.DELETED" ).get( 0 ).getStringExtra( P + "extra.FROM_URI" ) );
		assertFalse( file.exists() );
		assertFalse( service.getItem( from ).downloaded );
	}

	@Test
	public void aDeleteEndingAfterTheServiceIsGoneStillClearsTheItem() throws InterruptedException
	{
		String from = download( "/track.mp3" );
		CacheItem item = service.getItem( from );

		// Built by hand because the service is destroyed before any main-looper work runs.
		Intent delete = new Intent( P + "AudioCache.action.DELETE", null, app, AudioCacheService.class ).putExtra( P + "extra.FROM_URI", from );
		controller.withIntent( delete ).startCommand( 0, ++startId );
		// The service is gone before the delete ends, yet the item fetched before still changes.
		controller.destroy();
		awaitDeleted();
		assertFalse( new File( item.filePath ).exists() );
		assertFalse( item.downloaded );
		// After the delete the item is back to READY, not ERROR.
		assertEquals( CacheItem.ItemState.READY, item.state );
	}

	@Test
	public void aRefusedTypeAndARequestWithoutUriEndInError()
	{
		// The body is refused because of its text/html type.
		String from = download( "/page.mp3" );

		assertEquals( CacheItem.ItemState.ERROR, service.getItem( from ).state );
		Intent error = received( "AudioCache.broadcast.ERROR" ).get( 0 );
		assertEquals( from, error.getStringExtra( P + "extra.FILE" ) );
		// The error message names the refused type.
		assertTrue( error.getStringExtra( P + "extra.ERROR_MESSAGE" ).contains( "text/html" ) );
		assertFalse( new File( service.getFilePath( from ) ).exists() );
		assertTrue( shadowOf( service ).isForegroundStopped() );

		// A FileDownloader started with a target path but no source URI.
		Intent noUri = new Intent( app, FileDownloader.class ).putExtra( FileDownloader.EXTRA_TO_PATH, service.getCachePath() );
		finish( Robolectric.buildService( FileDownloader.class, noUri ).create().startCommand( 0, 1 ) );
		// Index 1 is used because the refused page has already produced one FileDownloader ERROR.
		assertEquals( app.getString( R.string.error_invalid_parameters ),
				received( "FileDownloader.broadcast.ERROR" ).get( 1 ).getStringExtra( FileDownloader.EXTRA_ERROR_MESSAGE ) );
	}

	@Test
	public void cancelEndsTheDownloadCancelled() throws InterruptedException
	{
		String from = uri( "/slow.mp3" );
		send( "DOWNLOAD", "FROM_URI", from );
		ServiceController< FileDownloader > downloader = startNext( FileDownloader.class );
		// The first half has been sent, so the download is mid-body when the cancel arrives.
		assertTrue( requested.await( 10, TimeUnit.SECONDS ) );

		Intent cancel = new Intent( FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class ).putExtra( FileDownloader.EXTRA_FROM_URI, from );
		// The cancel goes to the same FileDownloader instance that is blocked mid-body.
		downloader.withIntent( cancel ).startCommand( 0, 2 );
		// Only now can the stalled response finish, after the cancel was delivered.
		release.countDown();
		finish( downloader );

		assertEquals( CacheItem.ItemState.CANCELLED, service.getItem( from ).state );
		assertEquals( 1, received( "FileDownloader.broadcast.CANCELLED" ).size() );
		assertTrue( received( "FileDownloader.broadcast.ERROR" ).isEmpty() );
		// A cancelled download leaves no partial file behind.
		assertFalse( new File( service.getFilePath( from ) ).exists() );
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}

	@Test
	public void saveThenLoadBringsTheItemsBack()
	{
		// Selecting a file starts an AudioCacheLoader, which must run before the download uses
		// that map.
		service.selectFile( "test_cache.dat" );
		finish( startNext( AudioCacheLoader.class ) );
		String from = download( "/track.mp3" );
		String path = service.getFilePath( from );

		// the end of the download saves the current cache file
		finish( startNext( AudioCacheSaver.class ) );
		// An explicit save, on top of the one the download's end already made.
		send( "SAVE_CACHE", "FILENAME", "test_cache.dat" );
		finish( startNext( AudioCacheSaver.class ) );
		assertTrue( app.getFileStreamPath( "test_cache.dat" ).exists() );

		// Dropping the map from memory forces the next load to read the saved file.
		AudioCacheService.putCacheMap( "test_cache.dat", null );
		send( "LOAD_CACHE", "FILENAME", "test_cache.dat" );
		finish( startNext( AudioCacheLoader.class ) );
		assertEquals( 1, received( "AudioCacheLoader.broadcast.LOADED" ).size() );
		AudioCacheMap loaded = AudioCacheService.getCacheMap( "test_cache.dat" );
		assertEquals( path, loaded.getFilePath( from ) );
		assertTrue( loaded.isCached( from ) );
		assertEquals( CacheItem.ItemState.DOWNLOADED, loaded.getState( from ) );
	}

	@Test
	public void savingAnotherCacheFileWritesThatFilesItemsAndLeavesTheCurrentUnsaved() throws Exception
	{
		service.selectFile( "test_cache.dat" );
		finish( startNext( AudioCacheLoader.class ) );
		String from = uri( "/track.mp3" );
		// Changing an item's priority leaves the current map with an unsaved change.
		service.setItemPriority( from, 1 );
		// A second map is held in memory under its own file name.
		AudioCacheService.putCacheMap( "another_cache.dat", new AudioCacheMap( 1024, null ) );

		send( "SAVE_CACHE", "FILENAME", "another_cache.dat" );
		finish( startNext( AudioCacheSaver.class ) );
		// Read from disk: the saved file has only its own map's items, not the changed item.
		assertFalse( AudioCacheLoader.read( app, "another_cache.dat" ).hasItem( from ) );
		assertNotSame( AudioCacheService.getCacheMap( "test_cache.dat" ), AudioCacheService.getCacheMap( "another_cache.dat" ) );
		// the current cache's change is still unsaved, so the service saves it as it ends
		controller.destroy();
		// Destroying the service starts a save of the current file, which still has an unsaved
		// change.
		assertEquals( "test_cache.dat", shadowOf( app ).getNextStartedService().getStringExtra( P + "extra.FILENAME" ) );
	}

	@Test
	public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception
	{
		// the request the cache service makes for a track of a cache file it has since left
		String from = uri( "/track.mp3" );
		// The intent names a cache file that the service has not loaded, as for a file the service
		// has since left.
		Intent request = new Intent( app, FileDownloader.class ).putExtra( FileDownloader.EXTRA_FROM_URI, from )
				.putExtra( FileDownloader.EXTRA_TO_PATH, app.getCacheDir().getPath() )
				.putExtra( P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat" );
		finish( Robolectric.buildService( FileDownloader.class, request ).create().startCommand( 0, 1 ) );
		// The finished download hands the marking over to an AudioCacheUpdater.
		finish( startNext( AudioCacheUpdater.class ) );

		assertEquals( 1, received( "AudioCache.broadcast.DOWNLOADED" ).size() );
		AudioCacheMap other = AudioCacheLoader.read( app, "other_cache.dat" );
		// The cached file is named after the URL's last segment, inside the target path.
		assertEquals( new File( app.getCacheDir(), "track.mp3" ).getPath(), other.getFilePath( from ) );
		assertTrue( other.isCached( from ) );
		assertEquals( CacheItem.ItemState.DOWNLOADED, other.getState( from ) );
	}
}
