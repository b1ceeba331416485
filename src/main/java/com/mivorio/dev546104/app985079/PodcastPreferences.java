package com.mivorio.dev546104.app985079;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public class PodcastPreferences
{
	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType( Context context )
	{
		String name = context.getSharedPreferences( "com.mivorio.dev546104.app985079.PodcastPreferences", Context.MODE_PRIVATE ).getString( "PLAYER_TYPE", PlayerType.STREAM.name() );
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf( name );
	}
}
