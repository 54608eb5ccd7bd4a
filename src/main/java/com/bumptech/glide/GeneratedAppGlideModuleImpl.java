/*
 * Hands Glide's configuration calls to one PiconDatabaseGlideModule created with this instance,
 * and gives Glide a ContextFactory as its request manager factory.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import app.factory.ContextFactory;
import de.zenrotec.dreamepg.picon.PiconDatabaseGlideModule;

/**
 * The app's module as Glide finds it: Glide looks this class up by name when it starts, so that
 * PiconDatabaseGlideModule registers the picon loader and ContextFactory builds the request
 * managers. (Glide's annotation processor would generate it; the build runs none.)
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
	private final PiconDatabaseGlideModule appGlideModule;

	/**
	 * The context is not used; the wrapped module gets a context later through each callback.
	 */
	public GeneratedAppGlideModuleImpl(Context context) {
		appGlideModule = new PiconDatabaseGlideModule();
	}

	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
		appGlideModule.applyOptions(context, builder);
	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
		appGlideModule.registerComponents(context, glide, registry);
	}

	@Override
	public boolean isManifestParsingEnabled() {
		return appGlideModule.isManifestParsingEnabled();
	}

	@NonNull
	@Override
	Set<Class<?>> getExcludedModuleClasses() {
		// An empty set leaves every module that manifest parsing finds in place; whether parsing
		// runs at all is the wrapped module's answer.
		return Collections.emptySet();
	}

	@NonNull
	@Override
	ContextFactory getRequestManagerFactory() {
		// A new factory on each call; this class keeps none.
		return new ContextFactory();
	}
}
