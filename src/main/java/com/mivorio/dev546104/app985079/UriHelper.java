package com.mivorio.dev546104.app985079;

import android.net.Uri;

/**
 * Readies the web screen's links for Intents.
 */
public class UriHelper
{
	/**
	 * Returns the Uri ready for an Intent: its scheme in lower case, as Intent filters match it.
	 * The callers' flags (5432, 5418, 5383) keep a meaning that is not known here.
	 */
	public static Uri prepareForIntent( Uri uri, int flags )
	{
		return uri.normalizeScheme();
	}

	/** Gives a link without a scheme the web scheme; throws IllegalArgumentException when it names no host. */
	public static Uri fixUri( Uri uri )
	{
		Uri fixed = uri.getScheme() == null ? Uri.parse( "http://" + uri ) : uri;
		// Opaque URIs such as mailto: have no host and pass. So do file URIs.
		if ( fixed.isHierarchical() && fixed.getHost() == null && !"file".equals( fixed.getScheme() ) )
		{
			throw new IllegalArgumentException( "No host in " + uri );
		}
		return fixed;
	}
}
