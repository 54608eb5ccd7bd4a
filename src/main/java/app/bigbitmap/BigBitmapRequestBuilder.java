/*
 * Narrows the return type of Glide's chained request-builder calls to BigBitmapRequestBuilder, so
 * a chain started from BigBitmapRequestManager keeps this subtype to its end. Each override
 * delegates to RequestBuilder. Most of them cast the superclass result, while listener, both load
 * overloads and addListener drop that result and return this. The casts hold as long as the
 * superclass hands back this builder or a copy made through clone, because Object.clone keeps the
 * runtime class. No state is added, so every option lives in the superclass.
 */
package app.bigbitmap;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class BigBitmapRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	/**
	 * Created by BigBitmapRequestManager.as with that manager and the requested resource class;
	 * the context goes straight to the superclass.
	 */
	public BigBitmapRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
		// super.listener clears the listeners before the listener is added through addListener.
		super.listener(listener);
		// Returning this instead of the superclass result keeps the subtype without a cast, and
		// the chain continues on this same builder.
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> load(@Nullable Object model) {
		super.load(model);
		// As with listener, the superclass result is ignored and this builder is returned.
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> load(@Nullable String string) {
		super.load(string);
		return this;
	}

	@Override
	@CheckResult
	public BigBitmapRequestBuilder<TranscodeType> clone() {
		// The copy keeps the runtime class BigBitmapRequestBuilder, so this cast holds, and calls
		// chained on the copy go to the copy.
		return (BigBitmapRequestBuilder) super.clone();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
		// Merges the given options into this builder; the cast is needed because the superclass
		// declares its own type as the result.
		return (BigBitmapRequestBuilder) super.apply(options);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
		return (BigBitmapRequestBuilder) super.decode(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy cacheStrategy) {
		return (BigBitmapRequestBuilder) super.diskCacheStrategy(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
		return (BigBitmapRequestBuilder) super.downsample(downsampleStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (BigBitmapRequestBuilder) super.optionalCenterCrop();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> optionalCenterInside() {
		return (BigBitmapRequestBuilder) super.optionalCenterInside();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> optionalFitCenter() {
		return (BigBitmapRequestBuilder) super.optionalFitCenter();
	}

	/**
	 * Sets the target size in pixels. BigBitmapTransformation receives it as outWidth and
	 * outHeight but sizes its output from the source height.
	 */
	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> override(int width, int height) {
		return (BigBitmapRequestBuilder) super.override(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
		return (BigBitmapRequestBuilder) super.priority(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> BigBitmapRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
		return (BigBitmapRequestBuilder) super.set(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> signature(@NonNull Key signature) {
		return (BigBitmapRequestBuilder) super.signature(signature);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> skipMemoryCache(boolean enabled) {
		return (BigBitmapRequestBuilder) super.skipMemoryCache(enabled);
	}

	/**
	 * Takes a Bitmap transformation such as BigBitmapTransformation; like the other setters, the
	 * result is cast back to this type.
	 */
	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
		return (BigBitmapRequestBuilder) super.transform(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> useAnimationPool(boolean enabled) {
		return (BigBitmapRequestBuilder) super.useAnimationPool(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
		// Unlike listener, this appends to the listeners already set instead of replacing them.
		super.addListener(listener);
		return this;
	}
}
