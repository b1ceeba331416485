package com.mivorio.dev546104.app985079;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so no ad is shown and the ad
 * holder stays empty. It only lets the screens' ad calls run.
 */
public class AdHelper
{
	public static void loadContentAd( Activity activity, LinearLayout adHolder )
	{
	}

	public static void handleRestart()
	{
	}
}
