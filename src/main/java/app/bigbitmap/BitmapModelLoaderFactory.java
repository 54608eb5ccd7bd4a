/*
 * Glide factory that creates a new BitmapModelLoader on each build call for BitmapSource models
 * and Bitmap data; it keeps no state, so teardown has nothing to release.
 */
package app.bigbitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Factory for {@link BitmapModelLoader}s.
 */
public class BitmapModelLoaderFactory implements ModelLoaderFactory<BitmapSource, Bitmap> {

  public BitmapModelLoaderFactory() {
  }

  @NonNull
  @Override
  public ModelLoader<BitmapSource, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
    return new BitmapModelLoader();
  }

  @Override
  public void teardown() {
  }
}
