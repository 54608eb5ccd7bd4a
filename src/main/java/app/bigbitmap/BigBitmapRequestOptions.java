/*
 * Narrows the return type of each RequestOptions setter it overrides to BigBitmapRequestOptions,
 * so option chains stay on the subtype. Each override calls the superclass and casts its result.
 * The casts hold while the superclass returns this object or a clone of it, since Object.clone
 * keeps the runtime class. applyOptions does the same work as apply under another name, and
 * BigBitmapRequestManager.setRequestOptions uses it to copy plain options into a fresh instance.
 */
package app.bigbitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class BigBitmapRequestOptions extends RequestOptions implements Cloneable {

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
		// Copies the settings of the given options onto this object; applyOptions below reaches
		// the same superclass method.
		return (BigBitmapRequestOptions) super.apply(options);
	}

	@Override
	@NonNull
	public BigBitmapRequestOptions autoClone() {
		// Neither autoClone nor lock carries @CheckResult, so callers may call them for their
		// effect and ignore the returned object.
		return (BigBitmapRequestOptions) super.autoClone();
	}

	@Override
	@CheckResult
	public BigBitmapRequestOptions clone() {
		// The clone keeps this runtime class, so the cast cannot fail.
		return (BigBitmapRequestOptions) super.clone();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions decode(@NonNull Class<?> resourceClass) {
		return (BigBitmapRequestOptions) super.decode(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy cacheStrategy) {
		return (BigBitmapRequestOptions) super.diskCacheStrategy(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
		return (BigBitmapRequestOptions) super.downsample(downsampleStrategy);
	}

	@Override
	@NonNull
	public BigBitmapRequestOptions lock() {
		return (BigBitmapRequestOptions) super.lock();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions optionalCenterCrop() {
		return (BigBitmapRequestOptions) super.optionalCenterCrop();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions optionalCenterInside() {
		return (BigBitmapRequestOptions) super.optionalCenterInside();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions optionalFitCenter() {
		return (BigBitmapRequestOptions) super.optionalFitCenter();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions override(int width, int height) {
		return (BigBitmapRequestOptions) super.override(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions priority(@NonNull Priority priority) {
		return (BigBitmapRequestOptions) super.priority(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> BigBitmapRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
		// The type parameter ties the value's type to the option's type at compile time; the cast
		// is the same as in the other setters.
		return (BigBitmapRequestOptions) super.set(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions signature(@NonNull Key signature) {
		return (BigBitmapRequestOptions) super.signature(signature);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions skipMemoryCache(boolean enabled) {
		return (BigBitmapRequestOptions) super.skipMemoryCache(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
		return (BigBitmapRequestOptions) super.transform(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestOptions useAnimationPool(boolean enabled) {
		return (BigBitmapRequestOptions) super.useAnimationPool(enabled);
	}

	@CheckResult
	@NonNull
	public BigBitmapRequestOptions applyOptions(@NonNull BaseRequestOptions<?> options) {
		// Calls super.apply directly rather than the apply override; both end in the same
		// superclass method, and the override only adds the cast.
		return (BigBitmapRequestOptions) super.apply(options);
	}

}
