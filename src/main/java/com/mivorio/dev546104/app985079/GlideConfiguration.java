package com.mivorio.dev546104.app985079;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Prefer higher quality ARGB_8888 bitmaps
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
