package com.mivorio.dev546104.app985079;

/**
 * Formats a playback time in milliseconds as "m:ss".
 */
public class TimeFormat
{
	public static String format( int millis )
	{
		// Negative times show as 0:00. For example, 61500 gives 1:01 and 3600000 gives 60:00.
		int seconds = Math.max( millis, 0 ) / 1000;
		return String.format( java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
	}
}
