package com.mivorio.dev546104.app985079;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's content through the setContentView() hook, shows
 * the action bar with Up to the home screen when the parent is reachable, and calls the
 * screen's toolbar-colour and delayed-ad hooks once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics()
	{
		return null;
	}

	protected String getActivityTypeForAnalytics()
	{
		return null;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Stored first, so static helpers such as ConnectivityUtil and CacheSettings have a
		// context from here on.
		ConnectivityUtil.setContext( this );

		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			if ( isToolbarEnabled() )
			{
				// Up is shown under the same condition onOptionsItemSelected checks before
				// handling it.
				actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );

		// No palette colour is taken from artwork here: -1 tells the screen to use its theme.
		onToolbarSwatchReady( -1, -1 );

		// Posted, so the ad hook runs only after creation has finished and the queue reaches it.
		getWindow().getDecorView().post( new Runnable()
		{
			@Override
			public void run()
			{
				// The screen may have started finishing before the post runs; then no ads are
				// loaded.
				if ( !isFinishing() )
				{
					onDelayedAdLoad();
				}
			}
		} );
	}

	/** Called once the screen is up, so that ads load after the content. */
	public void onDelayedAdLoad()
	{
	}

	/** Called with the toolbar's background and text colours, -1 for the theme's own. */
	protected void onToolbarSwatchReady( int color, int textColor )
	{
	}

	protected void setToolbarTitle( int resId )
	{
		setTitle( resId );
	}

	protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean showDrawer )
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == android.R.id.home && isParentReachable() )
		{
			// Up always leads to Activity000. CLEAR_TOP with SINGLE_TOP reuses a running instance
			// and closes the screens above it instead of stacking a new one.
			Intent intent = new Intent( this, Activity000.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivity( intent );
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/** Tells whether a screen's parent, the home screen that lists it, can be shown. */
	public static class NavigationHelper
	{
		public NavigationHelper()
		{
		}

		/**
		 * style plays no part in the check.
		 */
		public boolean isParentReachable( Activity activity, String style )
		{
			if ( !( activity instanceof MivorioActivity ) )
			{
				return false;
			}
			String[] classNames = ( (MivorioActivity)activity ).getParentClassNamesArray();
			for ( String className : classNames )
			{
				// The screen's own class is skipped, so a screen never counts as its own parent.
				if ( className.equals( activity.getClass().getName() ) )
				{
					continue;
				}
				try
				{
					// Only the class's presence in this build matters; the first one found is
					// enough.
					Class.forName( className );
					return true;
				}
				catch ( ClassNotFoundException e )
				{
					// Not part of this build: try the next one.
				}
			}
			return false;
		}
	}
}
