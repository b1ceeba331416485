package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes, such as the text colours of the toolbar's theme that
 * the music controls take.
 */
public class ThemeUtils
{
	public static int resolveColor( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute( attr, value, true );
		// Follows references to the final value. An attribute the theme lacks gives 0, since a new
		// TypedValue holds 0.
		return value.data;
	}

	/** The resource an attribute of the context's theme points at, or 0 when it is unset. */
	public static int resolveResourceId( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		// resolveRefs is false, so data is the id of the referenced resource, not the value it
		// points at.
		if ( !context.getTheme().resolveAttribute( attr, value, false ) || value.type != TypedValue.TYPE_REFERENCE )
		{
			return 0;
		}
		return value.data;
	}

	public static Resources.Theme obtainTheme( Context context, int themeRes )
	{
		Resources.Theme theme = context.getResources().newTheme();
		// force is true, so the style's attributes replace any already in the theme.
		theme.applyStyle( themeRes, true );
		return theme;
	}

	public static int getPrimaryColor( Resources.Theme theme )
	{
		// 0, which is transparent, when the theme sets no textColorPrimary.
		return getTextColor( theme, android.R.attr.textColorPrimary, 0 );
	}

	public static int getSecondaryColor( Resources.Theme theme, int fallback )
	{
		return getTextColor( theme, android.R.attr.textColorSecondary, fallback );
	}

	private static int getTextColor( Resources.Theme theme, int attr, int fallback )
	{
		TypedArray a = theme.obtainStyledAttributes( new int[]{ attr } );
		try
		{
			return a.getColor( 0, fallback );
		}
		finally
		{
			// After recycle the array goes back for reuse and must not be read again.
			a.recycle();
		}
	}
}
