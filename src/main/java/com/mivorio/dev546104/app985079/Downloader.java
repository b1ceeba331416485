package com.mivorio.dev546104.app985079;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the 7.html page of its server (scheme://host:port/7.html),
 * whose one line reads currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * On failure onStatus gets the stream URL with -1 (connection or HTTP error) or -3 (no such line),
 * then onResult gets DownloadResult.none(). Both run on the UI thread.
 */
public class Downloader extends AsyncPlaylistTask
{
	public interface DownloadCallback
	{
		void onResult( DownloadResult result );

		void onStatus( String url, int code );
	}

	private final DownloadCallback callback;
	private String streamUrl;
	/**
	 * 0 on success; a failure sets -1 or -3.
	 */
	private int status;

	public Downloader( DownloadCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground( Object... params )
	{
		streamUrl = (String)params[ 0 ];
		String page;
		try
		{
			URL stream = new URL( streamUrl );
			// Only scheme, host and port of the stream URL are kept, with its path and query
			// dropped. A port of -1 (none given) means the scheme's default.
			HttpURLConnection connection = (HttpURLConnection)new URL( stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html" ).openConnection();
			// Stream servers give the page only to browsers.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			// 10 s each for connecting and reading, so an unresponsive server ends the task.
			connection.setConnectTimeout( 10000 );
			connection.setReadTimeout( 10000 );
			try
			{
				if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
				{
					status = -1;
					return DownloadResult.none();
				}
				StringBuilder body = new StringBuilder();
				BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8" ) );
				for ( String line; ( line = reader.readLine() ) != null; )
				{
					body.append( line ).append( '\n' );
				}
				reader.close();
				page = body.toString();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( IOException e )
		{
			status = -1;
			return DownloadResult.none();
		}

		// Tags become line breaks, so the CSV line is found whether the page wraps it in HTML or
		// not. The first line that parses wins.
		for ( String line : page.replaceAll( "<[^>]*>", "\n" ).split( "\n" ) )
		{
			DownloadResult result = parse( line.trim() );
			if ( result != null )
			{
				return result;
			}
		}
		status = -3;
		return DownloadResult.none();
	}

	/** The statistics in one CSV line, or null when the line holds none; the title may hold commas. */
	static DownloadResult parse( String line )
	{
		// A limit of 7 keeps the title's commas in the last field: "5,1,9,100,7,128,A, B" gives
		// the title "A, B".
		String[] fields = line.split( ",", 7 );
		if ( fields.length < 7 )
		{
			return null;
		}
		DownloadResult result = new DownloadResult();
		try
		{
			result.currentListeners = Integer.parseInt( fields[ 0 ].trim() );
			// The second field is the server status.
			result.online = Integer.parseInt( fields[ 1 ].trim() );
			result.peakListeners = Integer.parseInt( fields[ 2 ].trim() );
			result.maxListeners = Integer.parseInt( fields[ 3 ].trim() );
			result.uniqueListeners = Integer.parseInt( fields[ 4 ].trim() );
			result.bitrate = Integer.parseInt( fields[ 5 ].trim() );
		}
		catch ( NumberFormatException e )
		{
			return null;
		}
		// The title is kept untrimmed.
		result.songTitle = fields[ 6 ];
		return result;
	}

	@Override
	protected void onPostExecute( Object result )
	{
		// onStatus runs only on failure, and always before onResult.
		if ( status != 0 )
		{
			callback.onStatus( streamUrl, status );
		}
		callback.onResult( (DownloadResult)result );
	}
}
