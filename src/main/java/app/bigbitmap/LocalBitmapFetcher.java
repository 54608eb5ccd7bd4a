/*
 * Glide data fetcher that reads a service's picon bitmap from the app database by the model's
 * service reference and hands it to the callback. When none is stored it reports failure with a
 * plain Exception. The whole load runs inside loadData on the calling thread, so cleanup and
 * cancel have nothing to do.
 */
package app.bigbitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.enigma2.AppSettings;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

public class LocalBitmapFetcher implements DataFetcher<Bitmap> {
  public final BitmapSource model;

  public LocalBitmapFetcher(BitmapSource model) {
    this.model = model;
  }

  @Override
  public void cleanup() {
  }

  @Override
  public void cancel() {
    // We can't cancel this task.
  }

  @NonNull
  @Override
  public Class<Bitmap> getDataClass() {
    return Bitmap.class;
  }

  @NonNull
  @Override
  public DataSource getDataSource() {
    return DataSource.LOCAL;
  }

  @Override
  public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super Bitmap> callback) {
    model.getServiceName();
    model.getServiceRef();

    Bitmap logo = AppSettings.getInstance().database.getPicon(model.getServiceRef(), false);
    if (logo != null)
      callback.onDataReady(logo);
    else
      callback.onLoadFailed(new Exception());
  }
}
