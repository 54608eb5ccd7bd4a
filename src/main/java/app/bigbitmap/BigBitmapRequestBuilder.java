package app.bigbitmap;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.factory.i_2;
import d.c.a.m.m;
import d.c.a.m.n;
import d.c.a.m.s;
import d.c.a.m.u.k;
import d.c.a.m.w.c.l;

/**
 * Builder whose overrides cast inherited results to this type so chained calls keep it.
 */
public class BigBitmapRequestBuilder<TranscodeType> extends d.c.a.h_2<TranscodeType> implements Cloneable {

	public BigBitmapRequestBuilder(@NonNull d.c.a.c_2 glide, @NonNull i_2 requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 C(@Nullable d.c.a.q.f_2 listener) {
		// G is cleared before the listener is added through w.
		G = null;
		super.w(listener);
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 D(@Nullable Object model) {
		F = model;
		I = true;
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 E(@Nullable String string) {
		F = string;
		I = true;
		return this;
	}

	@Override
	@CheckResult
	public BigBitmapRequestBuilder<TranscodeType> c_5() {
		return (BigBitmapRequestBuilder) super.c_5();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a a(@NonNull d.c.a.q.a options) {
		// Delegates to x_3 rather than super.a.
		return (BigBitmapRequestBuilder) super.x_3(options);
	}

	@Override
	@CheckResult
	public Object clone() {
		// Returns the same copy as c_5.
		return c_5();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a d(@NonNull Class resourceClass) {
		return (BigBitmapRequestBuilder) super.d(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a e(@NonNull k cacheStrategy) {
		return (BigBitmapRequestBuilder) super.e(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a f(@NonNull l downsampleStrategy) {
		return (BigBitmapRequestBuilder) super.f(downsampleStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a i() {
		return (BigBitmapRequestBuilder) super.i();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a j() {
		return (BigBitmapRequestBuilder) super.j();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a k() {
		return (BigBitmapRequestBuilder) super.k();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a m(int width, int height) {
		return (BigBitmapRequestBuilder) super.m(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a n(@NonNull d.c.a.f_2 priority) {
		return (BigBitmapRequestBuilder) super.n(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a p(@NonNull n option, @NonNull Object value) {
		return (BigBitmapRequestBuilder) super.p(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a q(@NonNull m signature) {
		return (BigBitmapRequestBuilder) super.q(signature);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a r(boolean enabled) {
		return (BigBitmapRequestBuilder) super.r(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a s(@NonNull s transformation) {
		return (BigBitmapRequestBuilder) t(transformation, true);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a v(boolean enabled) {
		return (BigBitmapRequestBuilder) super.v(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 w(@Nullable d.c.a.q.f_2 listener) {
		// Returns this rather than the superclass result, so the builder keeps its type.
		super.w(listener);
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.h_2 x_3(@NonNull d.c.a.q.a options) {
		return (BigBitmapRequestBuilder) super.x_3(options);
	}
}
