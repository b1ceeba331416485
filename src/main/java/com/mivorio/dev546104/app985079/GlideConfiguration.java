/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding bitmaps; registerComponents
 * leaves Glide's component registrations unchanged.
 */
package com.mivorio.dev546104.app985079;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Prefer higher quality ARGB_8888 bitmaps
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
