package app.bigbitmap;

import d.c.a.m.o;
import d.c.a.m.v.n;

/**
 * Model loader that loads bitmaps for a {@link BitmapSource}.
 */
public final class BitmapModelLoader implements n {


  @Override
  public boolean a(Object model) {
    // Accepts any non-null model. A non-null model that is not a BitmapSource throws
    // ClassCastException.
    return (BitmapSource) model != null;
  }

  @Override
  public n.a b(Object model, int width, int height, o options) {
    BitmapSource source = (BitmapSource) model;
    return new n.a<>(new d.c.a.r.b(source), new LocalBitmapFetcher(source));
  }
}
