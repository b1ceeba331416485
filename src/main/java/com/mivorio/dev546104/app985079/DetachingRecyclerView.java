package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView subclass will detach the adapter if the
 * RecyclerView view is detached from the Window.
 */

public class DetachingRecyclerView extends RecyclerView
{

	public DetachingRecyclerView( Context context )
	{
		super( context );
	}


	public DetachingRecyclerView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}


	public DetachingRecyclerView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	@Override
	public void onDetachedFromWindow()
	{
		// The base class runs its own detach handling first; the adapter is dropped afterwards,
		// and passing true clears the views already cached so they are not held after detach.
		super.onDetachedFromWindow();

		// Detach the adapter and recycle (discard) all cached views
		swapAdapter( null, true );
	}

}
