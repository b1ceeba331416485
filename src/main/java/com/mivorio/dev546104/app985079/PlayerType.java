package com.mivorio.dev546104.app985079;

/**
 * How the player gets its tracks; the app streams them.
 */
public enum PlayerType
{
	/**
	 * The only value, so every player streams.
	 */
	STREAM
}
