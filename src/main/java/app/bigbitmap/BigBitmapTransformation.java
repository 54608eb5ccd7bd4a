/*
 * Glide bitmap transformation that crops any bitmap taller than 220 pixels to a height of 220,
 * with the width scaled in proportion, and returns shorter bitmaps unchanged. Its disk cache key
 * is a fixed byte string, and equals and hashCode treat every instance as the same, so all
 * instances share one cache identity.
 */
package app.bigbitmap;

import android.graphics.Bitmap;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class BigBitmapTransformation extends BitmapTransformation {
	public static final byte[] idBytes = "BigBitmapTransformation".getBytes(Key.CHARSET);

	static {
		new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public BigBitmapTransformation(int pixels) {
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		messageDigest.update(idBytes);
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

		// Scale down to a height of 220 while keeping the aspect ratio
		if (toTransform.getHeight() > 220) {
			// The width keeps the aspect ratio: 1000x500 becomes 440x220. Integer division drops
			// fractions, so 333x1000 becomes 73x220.
			return TransformationUtils.centerCrop(pool, toTransform, toTransform.getWidth() * 220 / toTransform.getHeight(), 220);
		} else {
			return toTransform;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Matches the fixed cache key and the constant hashCode below, so Glide can treat any two
		// instances as one transformation.
		return obj instanceof BigBitmapTransformation;
	}

	@Override
	public int hashCode() {
		return 86416152;
	}

}
