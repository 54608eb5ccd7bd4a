package de.zenrotec.dreamepg.picon;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

import app.bigbitmap.BitmapModelLoaderFactory;
import app.bigbitmap.BitmapSource;

public class PiconDatabaseGlideModule extends AppGlideModule {

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		BitmapModelLoaderFactory factory = new BitmapModelLoaderFactory();
		// Insert at the front so the picon loader takes precedence; the registry clears its cached
		// loaders under the same lock, so the new entry is picked up
		registry.prepend(BitmapSource.class, Bitmap.class, factory);
	}
}
