/*
 * Glide model loader that turns a BitmapSource into a load keyed by an ObjectKey of that source
 * and fetched by LocalBitmapFetcher.
 */
package app.bigbitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Model loader that loads bitmaps for a {@link BitmapSource}.
 */
public final class BitmapModelLoader implements ModelLoader {


  @Override
  public boolean handles(Object model) {
    // Casting null succeeds, so null is refused; a model of another type throws ClassCastException
    // instead of returning false.
    return (BitmapSource) model != null;
  }

  @Override
  public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
    BitmapSource source = (BitmapSource) model;
    return new ModelLoader.LoadData<>(new ObjectKey(source), new LocalBitmapFetcher(source));
  }
}
