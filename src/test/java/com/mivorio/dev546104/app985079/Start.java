/*
 * Finds the app's launcher activity through the package manager, runs it through its lifecycle
 * under Robolectric, and prints its title and the entries of the first list view found in its
 * window. The list search walks the view tree depth-first.
 */
package com.mivorio.dev546104.app985079;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program in Android's stand-in: the manifest's LAUNCHER activity, then prints what it
 * shows, its title and the entries it lists (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void launch() throws Exception
	{
		Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( RuntimeEnvironment.getApplication().getPackageName() );
		// Takes the first matching activity; if the manifest declares none, get(0) throws and the
		// run fails.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities( main, 0 ).get( 0 );
		// asSubclass throws ClassCastException if the declared class is not an Activity.
		Class<? extends Activity> type = Class.forName( launcher.activityInfo.name ).asSubclass( Activity.class );
		Activity activity = Robolectric.buildActivity( type, main ).setup().get();

		System.out.println( "== " + activity.getTitle() );
		ListView list = findList( activity.getWindow().getDecorView() );
		// A screen without a ListView prints only its title; numbering starts at 1.
		for ( int i = 0; list != null && i < list.getAdapter().getCount(); i++ )
		{
			System.out.println( "  " + ( i + 1 ) + ". " + list.getAdapter().getItem( i ) );
		}
	}

	/**
	 * Pre-order search: returns the view itself if it is a ListView, else the first match among
	 * its children in order, else null.
	 */
	private static ListView findList( View view )
	{
		if ( view instanceof ListView )
		{
			return (ListView)view;
		}
		for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup)view ).getChildCount(); i++ )
		{
			ListView list = findList( ( (ViewGroup)view ).getChildAt( i ) );
			if ( list != null )
			{
				return list;
			}
		}
		return null;
	}
}
