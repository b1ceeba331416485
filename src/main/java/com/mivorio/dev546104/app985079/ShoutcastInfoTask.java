package com.mivorio.dev546104.app985079;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, from its URI, and hands
 * them to the InfoCallback (null when nothing could be read).
 */
public class ShoutcastInfoTask extends AsyncPlaylistTask
{
	private final InfoCallback callback;

	public ShoutcastInfoTask( InfoCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground( Object... params )
	{
		String uri = (String)params[ 0 ];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if ( uri.startsWith( "http:" ) || uri.startsWith( "https:" ) )
			{
				// HTTP and HTTPS URIs take the overload with headers, here an empty map. Other
				// URIs, such as file paths, use the plain one.
				retriever.setDataSource( uri, new HashMap<String, String>() );
			}
			else
			{
				retriever.setDataSource( uri );
			}
			return AssetInfoTask.readTags( retriever );
		}
		catch ( RuntimeException e )
		{
			// Any failure to read the source gives the callback null.
			return null;
		}
		finally
		{
			AssetInfoTask.release( retriever );
		}
	}

	@Override
	protected void onPostExecute( Object result )
	{
		callback.onTrackInfo( (TrackInfo)result );
	}
}
