package app.bigbitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.enigma2.AppSettings;
import d.c.a.m.t.d_2;

/**
 * Loads the picon for the model's service reference from the local database. Nothing runs on
 * cancel or cleanup.
 */
public class LocalBitmapFetcher implements d_2<Bitmap> {
  public final BitmapSource model;

  public LocalBitmapFetcher(BitmapSource model) {
    this.model = model;
  }

  @Override
  public void b() {
  }

  @Override
  public void cancel() {
    // We can't cancel this task.
  }

  @NonNull
  @Override
  public Class<Bitmap> a() {
    return Bitmap.class;
  }

  @NonNull
  @Override
  public d.c.a.m.a d() {
    return d.c.a.m.a.LOCAL;
  }

  @Override
  public void e(@NonNull d.c.a.f_2 priority, @NonNull d_2.a<? super Bitmap> callback) {
    model.getServiceName();
    model.getServiceRef();

    // A missing picon is reported through the failure callback with a plain Exception, never as a
    // null bitmap.
    Bitmap logo = AppSettings.getInstance().database.getPicon(model.getServiceRef(), false);
    if (logo != null)
      callback.f(logo);
    else
      callback.c(new Exception());
  }
}
