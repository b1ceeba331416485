package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current selection and the shuffle and repeat modes that
 * decide which track comes next.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * The only mode.
	 */
	public enum LoadMode { AUTOMATIC }

	/**
	 * MANUAL: the user asked for the next track; TRACK_COMPLETED: the player finished one.
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/**
	 * Track type of an entry that stands for a whole list of tracks (an .m3u file in the screen's
	 * asset folder, or on the web), turned into its tracks by PlaylistExpander.
	 */
	static final String TYPE_PLAYLIST = "playlist";

	/**
	 * Memo of the last deepEquals call, shared by all playlists and keyed on object identity
	 * alone. A playlist changed after being compared gives the stored result until resetComparison
	 * is called.
	 */
	private static Playlist comparedPlaylist;
	private static Object comparedWith;
	private static boolean comparisonResult;

	public String id;
	public String name;
	public String folder;
	public String ownerClass;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * -1 means no track is selected.
	 */
	public int currentIndex = -1;
	public int position;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Play order while shuffling: item indexes, the current one first. */
	private List<Integer> order;

	/**
	 * True when some entry of the screen's arrays is a list of tracks to expand off the UI thread.
	 */
	public static boolean isExpandable( Context context, int typesArrayRes, int filesArrayRes )
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray( typesArrayRes );
		String[] files = res.getStringArray( filesArrayRes );
		for ( int i = 0; i < types.length; i++ )
		{
			// Either a "playlist" type or a file ending in ".m3u" counts. The files array may be
			// shorter than the types array.
			if ( TYPE_PLAYLIST.equals( types[i] ) || i < files.length && files[i].endsWith( ".m3u" ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Forgets the last deepEquals result, so the next call compares afresh.
	 */
	public static void resetComparison()
	{
		comparedPlaylist = null;
		comparedWith = null;
	}

	public boolean isSame( Playlist other )
	{
		// Playlists with a null id are never the same, not even as themselves.
		return other != null && id != null && id.equals( other.id );
	}

	public boolean deepEquals( Object other )
	{
		if ( comparedPlaylist == this && comparedWith == other )
		{
			return comparisonResult;
		}
		// Only the id, the size, the current index and each item (by isSameAs) are compared. The
		// name, the modes and the position are not.
		boolean result = other instanceof Playlist && isSame( (Playlist)other ) && size() == ( (Playlist)other ).size()
			&& currentIndex == ( (Playlist)other ).currentIndex;
		for ( int i = 0; result && i < size(); i++ )
		{
			result = items.get( i ).isSameAs( ( (Playlist)other ).items.get( i ) );
		}
		comparedPlaylist = this;
		comparedWith = other;
		comparisonResult = result;
		return result;
	}

	/**
	 * True when both play their tracks in the same order.
	 */
	public boolean hasSameOrder( Playlist other )
	{
		// In SHUFFLE mode this may first create either list's random order.
		return other != null && playOrder().equals( other.playOrder() );
	}

	public int size()
	{
		return items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex( int index )
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( currentIndex );
	}

	public AudioItem getItem( int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public String getUri( int index )
	{
		return isValidIndex( index ) ? items.get( index ).uri : null;
	}

	public boolean isValidIndex( int index )
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrent( int index )
	{
		// -1 never counts as current, even when nothing is selected.
		return index != -1 && index == currentIndex;
	}

	public int indexOf( AudioItem item )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( items.get( i ).isSameAs( item ) )
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri( String uri )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			// The first match wins; items with no uri are skipped.
			if ( items.get( i ).uri != null && items.get( i ).uri.equals( uri ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Selects the track before the current one in play order, the last one before the first.
	 */
	public void previous()
	{
		List<Integer> playOrder = playOrder();
		if ( !playOrder.isEmpty() )
		{
			// at is -1 when nothing is selected, and then the last track is taken, just as from
			// the first. For example, with order [2,0,1] and current 0, at is 1, so 2 is selected.
			int at = playOrder.indexOf( currentIndex );
			currentIndex = playOrder.get( at <= 0 ? playOrder.size() - 1 : at - 1 );
		}
	}

	/**
	 * Selects the track after the current one in play order. A finished track is repeated in
	 * ONE_TRACK mode; after the last one the first follows, unless the last one finished with
	 * repeat OFF: then nothing is selected (-1).
	 */
	public void next( AdvanceReason reason )
	{
		List<Integer> playOrder = playOrder();
		// ONE_TRACK holds only a finished track; a manual next still advances. With no valid
		// selection the code falls through and picks a track.
		if ( playOrder.isEmpty() || reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex( currentIndex ) )
		{
			return;
		}
		// indexOf gives -1 with no selection, so at becomes 0 and the first track in order is
		// chosen.
		int at = playOrder.indexOf( currentIndex ) + 1;
		if ( at < playOrder.size() )
		{
			currentIndex = playOrder.get( at );
		}
		else
		{
			// With order [0,1,2] and current 2, a finished track under OFF gives -1, while a
			// manual next or ALL_TRACKS gives 0.
			currentIndex = reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF ? -1 : playOrder.get( 0 );
		}
	}

	/**
	 * Makes a new random play order that starts with the current track, which stays selected.
	 */
	public void shuffle()
	{
		List<Integer> newOrder = new ArrayList<Integer>();
		for ( int i = 0; i < items.size(); i++ )
		{
			// The current track is left out and put back in front; with no selection all indexes
			// are shuffled.
			if ( i != currentIndex )
			{
				newOrder.add( i );
			}
		}
		Collections.shuffle( newOrder );
		if ( isValidIndex( currentIndex ) )
		{
			newOrder.add( 0, currentIndex );
		}
		order = newOrder;
	}

	private List<Integer> playOrder()
	{
		if ( shuffleMode == ShuffleMode.SHUFFLE )
		{
			// After items were added or removed the old order no longer fits, so a new one is
			// made, starting with the current track.
			if ( order == null || order.size() != items.size() )
			{
				shuffle();
			}
			return order;
		}
		// Rebuilt on each call: [0, 1, …, size - 1].
		List<Integer> sequence = new ArrayList<Integer>();
		for ( int i = 0; i < items.size(); i++ )
		{
			sequence.add( i );
		}
		return sequence;
	}

	/**
	 * Builds a playlist from a screen's track arrays (files, titles, descriptions, types). An
	 * entry of type "playlist" names an .m3u list, which expand reads into its tracks.
	 */
	public static class PlaylistExpander
	{
		public String name;
		public String ownerClass;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public int currentIndex = -1;
		public int position;

		private String id;
		private Context context;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean expanding;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander( Context context )
		{
			// Only the application context is kept, so the expander holds no screen.
			this.context = context.getApplicationContext();
		}

		/**
		 * With no context, readList falls back to the one ConnectivityUtil stores.
		 */
		public PlaylistExpander( String id, String name )
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks( Context context, int files, int titles, int descriptions, int types )
		{
			Resources res = context.getResources();
			this.context = context.getApplicationContext();
			return expand( res.getStringArray( files ), res.getStringArray( titles ), res.getStringArray( descriptions ), res.getStringArray( types ) );
		}

		/**
		 * Adds one track per entry, or the tracks of a "playlist" entry; may use the network.
		 * A list that cannot be read makes build return null.
		 */
		public PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] types )
		{
			// volatile, so another thread can watch progress and cancel while this runs.
			started = true;
			expanding = true;
			// A cancel stops before the next entry; the tracks already added stay.
			for ( int i = 0; i < files.length && !cancelled; i++ )
			{
				String description = i < descriptions.length ? descriptions[i] : "";
				// types must be at least as long as files; titles and descriptions may be shorter.
				if ( TYPE_PLAYLIST.equals( types[i] ) )
				{
					try
					{
						readList( files[i], description );
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						// The remaining entries are still read, but build will return null.
						failed = true;
					}
				}
				else
				{
					// A missing or empty title falls back to the file name.
					String title = i < titles.length && titles[i].length() > 0 ? titles[i] : files[i];
					items.add( new AudioItem( title, files[i], description, AudioItem.Type.fromName( types[i] ) ) );
				}
			}
			expanding = false;
			return this;
		}

		/**
		 * Reads an .m3u list: "#EXTINF:seconds,title" names the next entry; web entries are
		 * remote files, the others assets of the playlist's folder.
		 */
		private void readList( String file, String description ) throws IOException
		{
			boolean web = AudioItem.isWebUri( file );
			Context ctx = context != null ? context : ConnectivityUtil.getContext();
			// Assets are read relative to the folder of the playlist's name: for name "rock/Best",
			// file "a.mp3" is read as "rock/a.mp3".
			InputStream in = web ? new URL( file ).openStream() : ctx.getAssets().open( folderOf( name ) + "/" + file );
			try
			{
				BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
				String title = null;
				for ( String line = reader.readLine(); line != null && !cancelled; line = reader.readLine() )
				{
					line = line.trim();
					if ( line.startsWith( "#EXTINF:" ) )
					{
						// "#EXTINF:215,Band - Song" gives "Band - Song". With no comma the whole
						// line is kept, since indexOf gives -1 and the substring starts at 0.
						title = line.substring( line.indexOf( ',' ) + 1 ).trim();
					}
					else if ( line.length() > 0 && !line.startsWith( "#" ) )
					{
						// An EXTINF title applies only to the next entry and is then cleared. Each
						// entry's type follows its own URI, not the list's.
						items.add( new AudioItem( title != null ? title : line, line, description, AudioItem.isWebUri( line ) ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET ) );
						title = null;
					}
				}
			}
			finally
			{
				in.close();
			}
		}

		/**
		 * The playlist, or null when a list could not be read.
		 */
		public Playlist build()
		{
			if ( failed )
			{
				return null;
			}
			Playlist playlist = new Playlist();
			// With no id given, the name serves as the id.
			playlist.id = id != null ? id : name;
			playlist.name = name;
			playlist.folder = folderOf( name );
			playlist.ownerClass = ownerClass;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.currentIndex = currentIndex;
			playlist.position = position;
			// The items are copied into a new list, so later expand calls do not change a playlist
			// already built.
			playlist.items.addAll( items );
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isStarted()
		{
			return started;
		}

		public boolean isExpanding()
		{
			return expanding;
		}
	}

	private static String folderOf( String name )
	{
		// "rock/Best of" gives "rock"; a name with no slash is returned whole, and null stays
		// null.
		int slash = name == null ? -1 : name.indexOf( '/' );
		return slash < 0 ? name : name.substring( 0, slash );
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files dir, with the time it was saved.
	 */
	public static class PlaylistStore
	{
		/**
		 * CANCELLED is set from outside; load checks for it between reads.
		 */
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile, so a cancel from another thread is seen by the read loop.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the playlist was saved, in ms. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore()
		{
		}

		public PlaylistStore( Playlist playlist )
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A cancel (state set to
		 * CANCELLED) leaves it unread.
		 */
		public void load( Context context, String file ) throws IOException
		{
			// A cancel made before the load leaves the file unopened and the state CANCELLED.
			if ( state == LoaderState.CANCELLED )
			{
				return;
			}
			state = LoaderState.LOADING;
			InputStream in = context.openFileInput( file );
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel is checked after each 8 KB read.
				for ( int n = in.read( buffer ); n != -1 && state != LoaderState.CANCELLED; n = in.read( buffer ) )
				{
					bytes.write( buffer, 0, n );
				}
				// The state stays CANCELLED, and json stays unset.
				if ( state == LoaderState.CANCELLED )
				{
					return;
				}
				json = new JSONObject( bytes.toString( "UTF-8" ) );
				// A file with no timestamp throws JSONException and the state becomes FAILED.
				timestamp = json.getLong( "timestamp" );
				state = LoaderState.LOADED;
			}
			catch ( JSONException e )
			{
				state = LoaderState.FAILED;
				// JSON errors are wrapped so that callers handle only IOException.
				throw new IOException( file + ": " + e.getMessage(), e );
			}
			finally
			{
				in.close();
			}
		}

		public Playlist createPlaylist( Context context ) throws IOException
		{
			try
			{
				// Needs a completed load; json is set only there.
				JSONObject p = json.getJSONObject( "playlist" );
				Playlist result = new Playlist();
				result.id = p.getString( "id" );
				// save drops null fields, because org.json's put with a null value removes the
				// key, so an absent key is read back as null.
				result.name = p.optString( "name", null );
				result.folder = p.optString( "folder", null );
				result.ownerClass = p.optString( "ownerClass", null );
				// An unknown name makes valueOf throw IllegalArgumentException, which is caught
				// below as a failure.
				result.repeatMode = RepeatMode.valueOf( p.getString( "repeatMode" ) );
				result.shuffleMode = ShuffleMode.valueOf( p.getString( "shuffleMode" ) );
				result.playerState = AudioService.PlayerState.valueOf( p.getString( "playerState" ) );
				result.currentIndex = p.getInt( "currentIndex" );
				result.position = p.getInt( "position" );
				JSONArray items = p.getJSONArray( "items" );
				for ( int i = 0; i < items.length(); i++ )
				{
					JSONObject o = items.getJSONObject( i );
					AudioItem item = new AudioItem( o.optString( "title", null ), o.getString( "uri" ), o.optString( "description", null ), AudioItem.Type.valueOf( o.getString( "type" ) ) );
					item.album = o.optString( "album", null );
					item.artist = o.optString( "artist", null );
					item.year = o.optString( "year", null );
					result.items.add( item );
				}
				// Absent until a shuffle order was made. If its size no longer matches the items,
				// playOrder makes a new one.
				JSONArray order = p.optJSONArray( "order" );
				if ( order != null )
				{
					result.order = new ArrayList<Integer>();
					for ( int i = 0; i < order.length(); i++ )
					{
						result.order.add( order.getInt( i ) );
					}
				}
				return result;
			}
			catch ( JSONException | IllegalArgumentException e )
			{
				state = LoaderState.FAILED;
				throw new IOException( e.getMessage(), e );
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		public void save( Context context, String file ) throws IOException
		{
			state = LoaderState.SAVING;
			try
			{
				JSONObject p = new JSONObject();
				// null values leave their keys out of the JSON.
				p.put( "id", playlist.id ).put( "name", playlist.name ).put( "folder", playlist.folder ).put( "ownerClass", playlist.ownerClass );
				p.put( "repeatMode", playlist.repeatMode.name() ).put( "shuffleMode", playlist.shuffleMode.name() );
				p.put( "playerState", playlist.playerState.name() ).put( "currentIndex", playlist.currentIndex ).put( "position", playlist.position );
				JSONArray items = new JSONArray();
				for ( AudioItem item : playlist.items )
				{
					items.put( new JSONObject().put( "title", item.title ).put( "uri", item.uri ).put( "description", item.description )
						.put( "type", item.type.name() ).put( "album", item.album ).put( "artist", item.artist ).put( "year", item.year ) );
				}
				p.put( "items", items );
				if ( playlist.order != null )
				{
					p.put( "order", new JSONArray( playlist.order ) );
				}
				// Written at the top level beside the playlist, as {"timestamp": …, "playlist":
				// {…}}, the shape that load and createPlaylist read.
				timestamp = System.currentTimeMillis();
				String text = new JSONObject().put( "timestamp", timestamp ).put( "playlist", p ).toString();
				// MODE_PRIVATE replaces any earlier file of this name.
				OutputStream out = context.openFileOutput( file, Context.MODE_PRIVATE );
				try
				{
					out.write( text.getBytes( "UTF-8" ) );
				}
				finally
				{
					out.close();
				}
				state = LoaderState.SAVED;
			}
			catch ( JSONException | IOException e )
			{
				state = LoaderState.FAILED;
				// IOException is rethrown unchanged; JSON errors are wrapped.
				throw e instanceof IOException ? (IOException)e : new IOException( e.getMessage(), e );
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}
	}
}
