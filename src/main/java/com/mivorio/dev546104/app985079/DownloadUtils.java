package com.mivorio.dev546104.app985079;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file, reporting progress to a callback that may stop it.
 */
class DownloadUtils
{
	interface DownloadCallback
	{
		/** @return true to stop the download */
		boolean onProgress( long bytes );

		/** Called before reading with the announced length, or -1 when unknown. */
		void setTotalBytes( long total );

		int getBufferSize();
	}

	/**
	 * Gets fromUri with the given Accept header and writes the body to out. A response whose MIME
	 * type is in unacceptableMimeTypes, or an HTTP error, throws. A stopped or failed download
	 * leaves no partial file behind.
	 */
	static void downloadFile( String fromUri, File out, String acceptHeader, Collection< String > unacceptableMimeTypes, DownloadCallback cb ) throws IOException
	{
		URLConnection connection = new URL( fromUri ).openConnection();
		if( acceptHeader != null )
			connection.setRequestProperty( "Accept", acceptHeader );
		boolean complete = false;
		InputStream in = null;
		OutputStream os = null;
		try
		{
			if( connection instanceof HttpURLConnection )
			{
				int code = ((HttpURLConnection)connection).getResponseCode();
				// Any code outside 200–299 throws before the file is opened, including a 3xx
				// redirect that was not followed.
				if( code < 200 || code >= 300 )
					throw new IOException( "HTTP " + code + " for " + fromUri );
			}
			String type = connection.getContentType();
			// Parameters are dropped and case folded: "Text/HTML; charset=utf-8" becomes
			// "text/html". The set must hold bare lower-case types, and a missing type is "".
			String mimeType = type == null ? "" : type.split( ";" )[ 0 ].trim().toLowerCase( Locale.US );
			if( unacceptableMimeTypes != null && unacceptableMimeTypes.contains( mimeType ) )
				throw new IOException( "Unacceptable content type " + mimeType + " for " + fromUri );

			// -1 when the server gives no length or one too large for an int.
			cb.setTotalBytes( connection.getContentLength() );
			byte[] buffer = new byte[ cb.getBufferSize() ];
			in = connection.getInputStream();
			os = new FileOutputStream( out );
			long bytes = 0;
			int count;
			while( (count = in.read( buffer )) != -1 )
			{
				os.write( buffer, 0, count );
				bytes += count;
				// Stopping returns with complete still false, so the finally block deletes the
				// partial file.
				if( cb.onProgress( bytes ) )
					return;
			}
			complete = true;
		}
		finally
		{
			if( os != null )
				os.close();
			if( in != null )
				in.close();
			if( connection instanceof HttpURLConnection )
				((HttpURLConnection)connection).disconnect();
			// os is set only once the file was opened; a failure before that leaves any existing
			// file untouched.
			if( os != null && !complete )
				out.delete();
		}
	}
}
