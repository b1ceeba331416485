package com.mivorio.dev546104.app985079;

/**
 * How the player plays a track; tracks are streamed.
 */
public enum PlayerType
{
	STREAM
}
