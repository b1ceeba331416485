package com.mivorio.dev546104.app985079;

import android.content.Context;

/**
 * Stand-in for the ad service's settings: no ad configuration exists here, so the id is 0.
 */
public class AdSettings
{
	public static int getAdConfigId( Context context )
	{
		return 0;
	}
}
