package com.mivorio.dev546104.app985079;

import android.net.Uri;

/**
 * Sorts the web screen's links: the site itself is bundled in the assets, so a network link
 * leads outside it and goes to the browser.
 */
public class LinkUtils
{
	public static boolean useExternalBrowser( Uri uri )
	{
		String scheme = uri.getScheme();
		// True only for http and https in any case; file, tel and other schemes give false.
		return "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme );
	}

	/** The tel: Uri of the number a tel link dials. */
	public static Uri getDialUri( Uri uri )
	{
		// The scheme-specific part comes back decoded, so "tel:%2B1" gives the number "+1", which
		// fromParts encodes again.
		return Uri.fromParts( "tel", uri.getSchemeSpecificPart(), null );
	}

	public static boolean shouldOpenInWebView( Uri uri )
	{
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) || "file".equalsIgnoreCase( scheme );
	}

	/** The link as a reader sees it, with escapes decoded. */
	public static String getDisplayUrl( Uri uri )
	{
		return Uri.decode( uri.toString() );
	}

	/** A shorter form of a display URL: without the web scheme and a trailing slash. */
	public static String formatDisplayUrl( String url )
	{
		String shown = url.replaceFirst( "^(?i)https?://", "" );
		return shown.endsWith( "/" ) ? shown.substring( 0, shown.length() - 1 ) : shown;
	}
}
