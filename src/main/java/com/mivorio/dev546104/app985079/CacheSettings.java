package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.os.Environment;

/**
 * Settings of the track cache: whether its storage can be used, and whether queued tracks are
 * downloaded without being asked.
 */
public class CacheSettings
{
	private static final String PREFS_NAME = "com.mivorio.dev546104.app985079.CacheSettings";

	public static boolean isStorageAvailable()
	{
		// Only a mounted volume counts; read-only or absent storage gives false.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/** The stored auto-download setting, off when none is stored. */
	public static boolean isAutoDownloadEnabled()
	{
		Context context = ConnectivityUtil.getContext();
		// Before any screen or service has stored a context, this reports off without reading
		// preferences.
		return context != null && context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ).getBoolean( "AutoDownload", false );
	}
}
