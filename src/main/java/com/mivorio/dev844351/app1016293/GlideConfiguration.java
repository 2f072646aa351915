package com.mivorio.dev844351.app1016293;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// The only setting applied; the builder is otherwise left unchanged.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
