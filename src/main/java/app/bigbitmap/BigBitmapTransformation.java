package app.bigbitmap;

import android.graphics.Bitmap;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import d.c.a.m.m;
import d.c.a.m.u.c0.e_2;
import d.c.a.m.w.c.f_2;
import d.c.a.m.w.c.z;

import java.security.MessageDigest;

/**
 * Equality, hash code and cache key depend only on the type, so all instances count as one,
 * whatever pixels is.
 */
public class BigBitmapTransformation extends f_2 {
	public static final byte[] idBytes = "BigBitmapTransformation".getBytes(m.a_4);

	static {
		new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public BigBitmapTransformation(int pixels) {
	}

	@Override
	public void a(MessageDigest messageDigest) {
		messageDigest.update(idBytes);
	}

	@Override
	public Bitmap c(@NonNull e_2 pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

		// Scale down to a height of 220 while keeping the aspect ratio
		if (toTransform.getHeight() > 220) {
			// For example, 1920x1080 becomes 391x220 (the division truncates). Images 220 high or
			// less are returned unchanged.
			return z.b(pool, toTransform, toTransform.getWidth() * 220 / toTransform.getHeight(), 220);
		} else {
			return toTransform;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BigBitmapTransformation;
	}

	@Override
	public int hashCode() {
		return 86416152;
	}

}
