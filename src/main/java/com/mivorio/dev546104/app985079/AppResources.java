package com.mivorio.dev546104.app985079;

import android.content.Context;

/**
 * The application's own icon and label, for screens that show or share the app's name.
 */
public class AppResources
{
	/**
	 * The icon resource id declared for the application; 0 when none is set.
	 */
	public static int getIconResId( Context context )
	{
		// Read from the ApplicationInfo of the running package.
		return context.getApplicationInfo().icon;
	}

	public static CharSequence getLabel( Context context, int iconResId )
	{
		return context.getPackageManager().getApplicationLabel( context.getApplicationInfo() );
	}
}
