package com.mivorio.dev546104.app985079;

import android.content.Context;

/**
 * The stored player settings.
 */
public class PodcastPreferences
{
	private static final String PREFS_NAME = "com.mivorio.dev546104.app985079.PodcastPreferences";

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType( Context context )
	{
		String name = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ).getString( "PlayerType", null );
		return name != null ? PlayerType.valueOf( name ) : PlayerType.STREAM;
	}
}
