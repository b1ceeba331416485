/*
 * Holds one playlist track as public fields plus a Type, and decides equality by uri and title
 * alone. It moves between components as a Parcelable. Every field is written as a string, and the
 * creator reads them back in the same order.
 */
package com.mivorio.dev546104.app985079;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of track, named by the entry's string in the screen's track_types array.
	 */
	public enum Type
	{
		ASSET, REMOTE, LIVE;

		public boolean isLiveStream()
		{
			return this == LIVE;
		}

		static Type fromName( String name )
		{
			// The name is trimmed and upper-cased in the US locale, so " live " gives LIVE; any
			// other text makes valueOf throw IllegalArgumentException.
			return valueOf( name.trim().toUpperCase( java.util.Locale.US ) );
		}
	}

	/**
	 * One shared instance, so callers of empty() all get the same object.
	 */
	private static final AudioItem EMPTY = new AudioItem( null, null, null, Type.ASSET );

	public String title;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String description;
	public Type type;

	public AudioItem( String title, String uri, String description, Type type )
	{
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/**
	 * A sentinel that matches no track of any playlist.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean hasShareUrl()
	{
		return isWebUri( uri );
	}

	/** True for an http or https address. */
	static boolean isWebUri( String uri )
	{
		return uri != null && ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) );
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isRemote()
	{
		return type == Type.REMOTE;
	}

	public boolean isSameAs( AudioItem other )
	{
		// album, artist, year, description and type are ignored, and TextUtils.equals treats two
		// null values as equal.
		return other != null && TextUtils.equals( uri, other.uri ) && TextUtils.equals( title, other.title );
	}

	public static boolean areSame( AudioItem a, AudioItem b )
	{
		// a == b covers both being null; a null a with a non-null b gives false.
		return a == b || a != null && a.isSameAs( b );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeString( title );
		out.writeString( uri );
		out.writeString( album );
		out.writeString( artist );
		out.writeString( year );
		out.writeString( description );
		// Writing type.name() as a string is what lets the creator rebuild the enum with valueOf.
		out.writeString( type.name() );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel( Parcel in )
		{
			// Java evaluates arguments left to right, so the first readString is title and the
			// second is uri, matching the write order; the remaining fields must be read in
			// exactly the order written.
			AudioItem item = new AudioItem( in.readString(), in.readString(), null, null );
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf( in.readString() );
			return item;
		}

		@Override
		public AudioItem[] newArray( int size )
		{
			return new AudioItem[size];
		}
	};
}
