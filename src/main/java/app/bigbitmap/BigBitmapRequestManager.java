/*
 * Makes each request builder this manager hands out a BigBitmapRequestBuilder, and each stored
 * default options object a BigBitmapRequestOptions. as is where this class creates builders:
 * asDrawable and load(String) go through it, and asBitmap relies on the superclass building
 * through as as well. setRequestOptions wraps plain options so the stored defaults keep the
 * subtype.
 */
package app.bigbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class BigBitmapRequestManager extends RequestManager {

	public BigBitmapRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@CheckResult
	@NonNull
	public <ResourceType> BigBitmapRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		// Every builder made through as is a BigBitmapRequestBuilder, so the cast in asDrawable holds.
		return new BigBitmapRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<Bitmap> asBitmap() {
		// The cast needs the base asBitmap to create its builder through the as override above.
		return (BigBitmapRequestBuilder<Bitmap>) super.asBitmap();
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<Drawable> asDrawable() {
		return (BigBitmapRequestBuilder<Drawable>) as(Drawable.class);
	}

	@Override
	@CheckResult
	@NonNull
	public BigBitmapRequestBuilder<Drawable> load(@Nullable String string) {
		// Goes through asDrawable so the string is set on a BigBitmapRequestBuilder; the builder
		// itself is returned, which keeps the subtype.
		RequestBuilder<Drawable> builder = asDrawable();
		builder.load(string);
		return (BigBitmapRequestBuilder<Drawable>) builder;
	}

	@Override
	public void setRequestOptions(@NonNull RequestOptions requestOptions) {
		// Options already of the subtype are stored as given; any other options are copied into a
		// fresh BigBitmapRequestOptions through applyOptions.
		if (requestOptions instanceof BigBitmapRequestOptions)
			super.setRequestOptions(requestOptions);
		else
			super.setRequestOptions(new BigBitmapRequestOptions().applyOptions(requestOptions));
	}
}
