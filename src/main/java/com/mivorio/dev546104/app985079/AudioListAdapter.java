/*
 * Backs a RecyclerView with a Playlist that can be swapped or absent. A null playlist shows no
 * rows and gives null items. Each RowHolder looks up its optional title and description views once
 * and registers itself for taps and context menus. Those events are forwarded with the row's
 * adapter position at event time. Binding fills the text and paints the background with the
 * highlight colour when the playlist reports the row as current.
 */
package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, one per item, from the screen's row layout. A tap
 * plays the row through the OnItemClickListener; a long press builds the row's context menu
 * through the OnContextMenuListener. The current row is marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick( int position );
	}

	public interface OnContextMenuListener
	{
		void onCreateContextMenu( ContextMenu menu, int position );
	}

	/**
	 * The colour is ARGB; the leading 0x40 gives the highlight about a quarter opacity.
	 */
	private static final int CURRENT_ROW_COLOR = 0x403F51B5;

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Not final, because setPlaylist replaces it; null is allowed and means an empty list.
	 */
	private Playlist playlist;

	public AudioListAdapter( Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes )
	{
		this.inflater = LayoutInflater.from( context );
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		// The whole list is rebound, since the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem( int position )
	{
		return playlist != null ? playlist.getItem( position ) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		// attachToRoot is false because RecyclerView attaches the row view itself.
		return new RowHolder( inflater.inflate( rowLayoutRes, parent, false ) );
	}

	@Override
	public void onBindViewHolder( RowHolder holder, int position )
	{
		AudioItem item = getItem( position );
		// The layout comes from the caller, so row_title or row_description may be missing, and
		// findViewById then returns null.
		if ( holder.title != null )
		{
			holder.title.setText( item != null ? item.title : "" );
		}
		if ( holder.description != null )
		{
			holder.description.setText( item != null ? item.description : "" );
		}
		// Both branches set the colour because holders are reused; without the 0 (transparent)
		// case, a recycled row would keep an earlier highlight.
		holder.itemView.setBackgroundColor( playlist.isCurrent( position ) ? CURRENT_ROW_COLOR : 0 );
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder( View itemView )
		{
			super( itemView );
			title = (TextView)itemView.findViewById( R.id.row_title );
			description = (TextView)itemView.findViewById( R.id.row_description );
			// Listeners are set once per holder rather than per bind, and they resolve the row
			// through getAdapterPosition when the event fires.
			itemView.setOnClickListener( this );
			itemView.setOnCreateContextMenuListener( this );
		}

		@Override
		public void onClick( View v )
		{
			if ( clickListener != null )
			{
				// getAdapterPosition gives the position at tap time, which can differ from the one
				// used at bind after the data changes.
				clickListener.onItemClick( getAdapterPosition() );
			}
		}

		@Override
		public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
		{
			if ( contextMenuListener != null )
			{
				// The menu is built by the listener from the position alone, since the menuInfo
				// argument is not passed on.
				contextMenuListener.onCreateContextMenu( menu, getAdapterPosition() );
			}
		}
	}
}
