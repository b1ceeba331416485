/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports their
 * progress as local broadcasts. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a WiFi lock and hands the transfer to DownloadUtils
 * with a ProgressListener that sends PROGRESS broadcasts. onStartCommand handles ACTION_CANCEL on
 * the main thread without queueing it, setting the volatile cancelled flags that the worker and
 * the listener read; onDestroy sets them too. Every broadcast carries the request intent's extras
 * plus its own.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		// The name passed to IntentService names its worker thread.
		super( "FileDownloader" );
	}

	/**
	 * Receives DownloadUtils callbacks for one download and keeps a copy of the request intent, so
	 * each PROGRESS broadcast carries the request's extras.
	 */
	final class ProgressListener implements DownloadUtils.DownloadCallback
	{
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		/**
		 * Set on the main thread by onStartCommand or onDestroy and read on the worker thread
		 * inside onProgress, hence volatile.
		 */
		volatile boolean cancelled;

		ProgressListener( String uri, Intent intent )
		{
			fromUri = uri;
			sourceIntent = intent;
		}

		@Override
		public final boolean onProgress( long progressBytes )
		{
			// Once cancelled, no more progress is broadcast; the returned flag tells the caller
			// that cancellation was requested.
			if( !cancelled )
				sendDownloadingBroadcast( fromUri, progressBytes, totalBytes, sourceIntent );

			return cancelled;
		}

		@Override
		public final void setTotalBytes( long totalBytes )
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize()
		{
			// The buffer is 5% of the total size but never below 2 MiB: 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 bytes gives 500,000, so the 2,097,152 floor wins. Before
			// setTotalBytes is called, totalBytes is 0 and the floor applies.
			return Math.max( (int)(totalBytes * 0.05), 2 * 1024 * 1024 ); //Minimum of 2 megabyte buffer
		}
	}

	/**
	 * The URI and timestamp of the request the worker is handling; onStartCommand checks cancel
	 * requests against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so a cancel reaches the transfer that is currently running.
	 */
	volatile ProgressListener progressListener;
	LocalBroadcastManager broadcastManager;

	/**
	 * Returns the output file, or an existing one left untouched when overwrite is false. Returns
	 * null on missing parameters or an IOException; in the IOException case an ERROR broadcast has
	 * already been sent.
	 */
	private File downloadFile( String fromUri, String toPath, String acceptHeader, Collection< String > unacceptableMimeTypes, boolean overwrite, Intent sourceIntent )
	{
		// See if we have valid parameters
		if( fromUri == null || toPath == null )
			return null;

		// See if what we were given is a filename or a directory
		File outputFile = new File( toPath );
		// A directory target gets a filename guessed from the URI, so toPath may be either a
		// folder or a full file path.
		if( outputFile.isDirectory() )
		{
			// The given path is a directory, so guess the filename from the source URI
			String filename = URLUtil.guessFileName( fromUri, null, null );
			if( filename == null )
				throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );

			// Add the filename returned to the directory name we were given
			outputFile = new File( outputFile, filename );
		}

		// Return the existing file if we are not overwriting it
		if( !overwrite && outputFile.exists() )
			return outputFile;

		// Create wifi lock so download doesn't get interrupted due to WiFi sleeping
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE )).createWifiLock( WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader" );
		try
		{
			if( wifiLock != null )
			{
				// Not reference counted, so a single release frees the lock
				wifiLock.setReferenceCounted( false );

				// A failed acquire is only logged, and the download goes ahead without the lock.
				try
				{
					wifiLock.acquire();
				}
				catch( UnsupportedOperationException ex )
				{
					ex.printStackTrace();
				}
			}
			final String outputFileName = outputFile.getAbsolutePath();

			// Let listeners know the download is starting
			Intent broadcast = new Intent();
			broadcast.setAction( BROADCAST_DOWNLOADING );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			// Extras are copied first, so FROM_URI and TO_PATH set afterwards replace same-named
			// request values; TO_PATH here is the resolved absolute path, not the requested one.
			if( sourceIntent != null )
				broadcast.putExtras( sourceIntent.getExtras() );
			broadcast.putExtra( EXTRA_FROM_URI, fromUri );
			broadcast.putExtra( EXTRA_TO_PATH, outputFileName );
			broadcastManager.sendBroadcast( broadcast );

			progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
			DownloadUtils.downloadFile( fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener );

			return outputFile;
		}
		catch( IOException ex )
		{
			// Report the download failure
			ex.printStackTrace();
			sendErrorBroadcast( fromUri, ex.getMessage(), sourceIntent );
		}
		finally
		{
			// Runs on success and failure alike, and releases the lock only if acquire succeeded.
			if( wifiLock != null && wifiLock.isHeld() )
				wifiLock.release();
		}

		return null;
	}

	private void sendErrorBroadcast( String uri, String errorMessage, Intent sourceIntent )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		if( sourceIntent != null )
			broadcast.putExtras( sourceIntent.getExtras() );
		broadcast.putExtra( EXTRA_FROM_URI, uri );
		broadcast.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
		broadcastManager.sendBroadcast( broadcast );
	}

	private void sendCancelledBroadcast( String uri, Intent sourceIntent )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_CANCELLED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		if( sourceIntent != null )
			broadcast.putExtras( sourceIntent.getExtras() );
		broadcast.putExtra( EXTRA_FROM_URI, uri );
		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Carries the running byte count and the total from setTotalBytes, which stays 0 until
	 * DownloadUtils calls it.
	 */
	private void sendDownloadingBroadcast( String uri, long progressBytes, long totalBytes, Intent sourceIntent )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PROGRESS );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		if( sourceIntent != null )
			broadcast.putExtras( sourceIntent.getExtras() );
		broadcast.putExtra( EXTRA_FROM_URI, uri );
		broadcast.putExtra( EXTRA_PROGRESS_BYTES, progressBytes );
		broadcast.putExtra( EXTRA_TOTAL_BYTES, totalBytes );
		broadcastManager.sendBroadcast( broadcast );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// Marks any running download as cancelled when the service is destroyed, so the worker
		// reports CANCELLED rather than DOWNLOADED once the transfer returns.
		cancelled = true;
		if( progressListener != null )
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( action != null && action.equals( ACTION_CANCEL ) )
			{
				String uri = intent.getStringExtra( EXTRA_FROM_URI );
				long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero timestamp on either side skips the check; otherwise a cancel older than
				// the running request is ignored. With a running timestamp of 500, a cancel
				// stamped 400 is dropped, while 500 or 600 is accepted.
				boolean validTimestamp = newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp;
				// A cancel without FROM_URI stops whatever is running; one with a URI must match
				// the current request.
				if( uri == null || ( uri.length() > 0 && uri.equals( fromUri ) && validTimestamp ) )
				{
					cancelled = true;
					if( progressListener != null )
						progressListener.cancelled = true;
					// The worker reports CANCELLED once its download stops.
					stopSelf();
				}
				// A cancel is not queued: onHandleIntent would find no TO_PATH and report an error.
				return START_NOT_STICKY;
			}
		}

		// Other intents go to the IntentService queue and reach onHandleIntent in order.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		// Get options from intent
		fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		// Stored in volatile fields so onStartCommand, on the main thread, can match cancel
		// requests against the request in progress.
		timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
		String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
		String toPath = intent.getStringExtra( EXTRA_TO_PATH );
		ArrayList< String > unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

		// Validate request
		if( fromUri == null || toPath == null )
		{
			// Tell user there was an error
			sendErrorBroadcast( fromUri, getString( R.string.error_invalid_parameters ), intent );
		}
		else
		{
			// Do the download
			File outputFile = downloadFile( fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent );

			// The cancel flag is checked before outputFile, so a cancelled download reports
			// CANCELLED even if a file came back.
			if( cancelled )
				sendCancelledBroadcast( fromUri, intent );
			else
			{
				// Send download complete broadcast
				if( outputFile != null)
				{
					String uri = fromUri;
					String path = outputFile.getAbsolutePath();

					Intent broadcast = new Intent();
					broadcast.setAction( FileDownloader.BROADCAST_DOWNLOADED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					if( intent != null )
						broadcast.putExtras( intent.getExtras() );
					broadcast.putExtra( FileDownloader.EXTRA_FROM_URI, uri );
					broadcast.putExtra( FileDownloader.EXTRA_TO_PATH, path );
					broadcastManager.sendBroadcast( broadcast );
				}
			}
		}
	}

	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app985079.FileDownloader.action.CANCEL";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app985079.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev546104.app985079.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev546104.app985079.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev546104.app985079.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app985079.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app985079.extra.TIMESTAMP";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app985079.extra.FROM_URI";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app985079.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app985079.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app985079.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app985079.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app985079.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app985079.extra.TOTAL_BYTES";
}
