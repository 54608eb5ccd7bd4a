package app.bigbitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import d.c.a.m.v.n;
import d.c.a.m.v.o;
import d.c.a.m.v.r;

/**
 * Factory for {@link BitmapModelLoader}s.
 */
public class BitmapModelLoaderFactory implements o<BitmapSource, Bitmap> {

  public BitmapModelLoaderFactory() {
  }

  @NonNull
  @Override
  public n<BitmapSource, Bitmap> b(@NonNull r multiFactory) {
    // Returns a new loader on each call, and multiFactory is not used.
    return new BitmapModelLoader();
  }
}
