package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no Context of its own. The application context is kept by
 * whichever part of the app starts first (a screen or a service).
 */
public class ConnectivityUtil
{
	private static Context appContext;

	static void setContext( Context context )
	{
		// The application context is stored, not the caller's, so this static field never holds a
		// closed screen.
		appContext = context.getApplicationContext();
	}

	static Context getContext()
	{
		return appContext;
	}

	public static boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		// No connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
