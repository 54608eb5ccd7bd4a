package de.zenrotec.dreamepg.picon;

import android.content.Context;
import android.graphics.Bitmap;

import app.factory.c_2;
import app.factory.g_2;
import d.c.a.m.v.p;
import d.c.a.m.v.r;
import d.c.a.o.a;

import app.bigbitmap.BitmapModelLoaderFactory;
import app.bigbitmap.BitmapSource;

public class PiconDatabaseGlideModule extends a {

	@Override
	public void b(Context context, c_2 glide, g_2 registry) {
		BitmapModelLoaderFactory factory = new BitmapModelLoaderFactory();
		p loaderRegistry = registry.a_4;
		// The insert and the cache clear both run under this outer lock, so other code locking the
		// same object sees both changes or neither.
		synchronized (loaderRegistry) {
			r multiFactory = loaderRegistry.a;
			synchronized (multiFactory) {
				// Insert at the front so the picon loader takes precedence
				r.b entry = new r.b<>(BitmapSource.class, Bitmap.class, factory);
				multiFactory.a.add(0, entry);
			}
			// Clear cached loaders so the new entry is picked up
			loaderRegistry.b.a.clear();
		}
	}
}
