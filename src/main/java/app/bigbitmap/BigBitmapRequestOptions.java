package app.bigbitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import d.c.a.m.m;
import d.c.a.m.n;
import d.c.a.m.s;
import d.c.a.m.u.k;
import d.c.a.m.w.c.l;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class BigBitmapRequestOptions extends d.c.a.q.g_2 implements Cloneable {

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a a(@NonNull d.c.a.q.a options) {
		// Each override casts the inherited result to this type so chained calls keep it. A result
		// of another type would throw ClassCastException.
		return (BigBitmapRequestOptions) super.a(options);
	}

	@Override
	@NonNull
	public d.c.a.q.a b() {
		return (BigBitmapRequestOptions) super.b();
	}

	@Override
	@CheckResult
	public d.c.a.q.a c_5() {
		return (BigBitmapRequestOptions) super.c_5();
	}

	@Override
	@CheckResult
	public Object clone() {
		return (BigBitmapRequestOptions) super.c_5();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a d(@NonNull Class resourceClass) {
		return (BigBitmapRequestOptions) super.d(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a e(@NonNull k cacheStrategy) {
		return (BigBitmapRequestOptions) super.e(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a f(@NonNull l downsampleStrategy) {
		return (BigBitmapRequestOptions) super.f(downsampleStrategy);
	}

	@Override
	@NonNull
	public d.c.a.q.a h() {
		// Sets t and returns this without calling the superclass.
		t = true;
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a i() {
		return (BigBitmapRequestOptions) super.i();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a j() {
		return (BigBitmapRequestOptions) super.j();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a k() {
		return (BigBitmapRequestOptions) super.k();
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a m(int width, int height) {
		return (BigBitmapRequestOptions) super.m(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a n(@NonNull d.c.a.f_2 priority) {
		return (BigBitmapRequestOptions) super.n(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a p(@NonNull n option, @NonNull Object value) {
		return (BigBitmapRequestOptions) super.p(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a q(@NonNull m signature) {
		return (BigBitmapRequestOptions) super.q(signature);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a r(boolean enabled) {
		return (BigBitmapRequestOptions) super.r(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a s(@NonNull s transformation) {
		// Goes through t(transformation, true) instead of super.s.
		return (BigBitmapRequestOptions) t(transformation, true);
	}

	@Override
	@CheckResult
	@NonNull
	public d.c.a.q.a v(boolean enabled) {
		return (BigBitmapRequestOptions) super.v(enabled);
	}

	@CheckResult
	@NonNull
	public BigBitmapRequestOptions applyOptions(@NonNull d.c.a.q.a<?> options) {
		return (BigBitmapRequestOptions) super.a(options);
	}

}
