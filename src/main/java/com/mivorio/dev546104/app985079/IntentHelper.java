package com.mivorio.dev546104.app985079;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the Intents that hand the web screen's links to other apps.
 */
public class IntentHelper
{
	/** A view Intent for the prepared link; originalUri names what it came from and is not needed to view it. */
	public static Intent createIntent( Uri uri, String originalUri )
	{
		// The Intent carries only uri; originalUri plays no part.
		return new Intent( Intent.ACTION_VIEW, uri );
	}

	/** Opens the link in a browser; false when no browser can open it. */
	public static boolean openInBrowser( Context context, Uri uri )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		// BROWSABLE limits the match to activities that accept links from a browser.
		intent.addCategory( Intent.CATEGORY_BROWSABLE );
		try
		{
			start( context, intent );
			return true;
		}
		catch ( ActivityNotFoundException e )
		{
			return false;
		}
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl( Context context, String url )
	{
		// Uri.parse does no checking, so a malformed URL still reaches the resolver.
		start( context, new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
	}

	private static void start( Context context, Intent intent )
	{
		// A service or the application context can only start an activity in a new task.
		if ( !( context instanceof Activity ) )
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
		context.startActivity( intent );
	}
}
