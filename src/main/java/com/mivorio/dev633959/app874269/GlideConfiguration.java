package com.mivorio.dev633959.app874269;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	/**
	 * This sets only the decode format on the builder.
	 */
	@Override
	public final void a(final GlideBuilder builder) {
		// use higher quality 4-byte pixels
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
