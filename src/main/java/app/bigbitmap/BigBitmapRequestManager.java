package app.bigbitmap;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.factory.i_2;
import d.c.a.n.m;

public class BigBitmapRequestManager extends i_2 {

	public BigBitmapRequestManager(@NonNull d.c.a.c_2 glide, @NonNull d.c.a.n.h_2 lifecycle, @NonNull m treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 d(@NonNull Class resourceClass) {
		// Every builder made through d is a BigBitmapRequestBuilder, so the cast in k holds.
		return new BigBitmapRequestBuilder<>(a, this, resourceClass, b);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 f() {
		return (BigBitmapRequestBuilder) super.f();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 k() {
		return (BigBitmapRequestBuilder) d(Drawable.class);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 m(@Nullable String string) {
		d.c.a.h_2 builder = k();
		builder.E(string);
		return (BigBitmapRequestBuilder) builder;
	}

	@Override
	public void p(@NonNull d.c.a.q.g_2 requestOptions) {
		// Options of any other type are copied into a new BigBitmapRequestOptions before being
		// passed on.
		if (requestOptions instanceof BigBitmapRequestOptions)
			super.p(requestOptions);
		else
			super.p(new BigBitmapRequestOptions().applyOptions(requestOptions));
	}
}
