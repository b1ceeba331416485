package com.mivorio.dev546104.app985079;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes, and hands them
 * to the InfoCallback (null when nothing could be read).
 */
public class AssetInfoTask extends AsyncPlaylistTask
{
	private final InfoCallback callback;

	/**
	 * The callback runs on the main thread, from onPostExecute.
	 */
	public AssetInfoTask( InfoCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground( Object... params )
	{
		// params[0] must be an AssetFileDescriptor; any other type throws ClassCastException here.
		AssetFileDescriptor afd = (AssetFileDescriptor)params[ 0 ];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset descriptor points into a larger file. The offset and length limit the
			// retriever to this asset's bytes.
			retriever.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
			return readTags( retriever );
		}
		catch ( RuntimeException e )
		{
			// setDataSource throws a RuntimeException on data it cannot read. The callback then
			// gets null, the same as for a track with no tags.
			return null;
		}
		finally
		{
			// Runs after readTags has returned, on success and on failure alike, so both the
			// retriever and the descriptor are always released.
			release( retriever );
			try
			{
				// The descriptor belongs to this task and is closed here, whatever the outcome.
				afd.close();
			}
			catch ( IOException e )
			{
				// Nothing more to do with it.
			}
		}
	}

	@Override
	protected void onPostExecute( Object result )
	{
		// result is a TrackInfo or null. AsyncTask does not call this after cancel, so a cancelled
		// task never reaches the callback.
		callback.onTrackInfo( (TrackInfo)result );
	}

	/** The artist, album and year tags, or null when the track has none of them. */
	static TrackInfo readTags( MediaMetadataRetriever retriever )
	{
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
		info.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
		info.year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
		// Artist "X" with no album and no year still returns the info, and the other two fields
		// stay null.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release( MediaMetadataRetriever retriever )
	{
		try
		{
			retriever.release();
		}
		catch ( Exception e )
		{
			// Already released.
		}
	}
}
