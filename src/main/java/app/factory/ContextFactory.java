package app.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import app.bigbitmap.BigBitmapRequestManager;

import app.factory.manager.LifecycleTracker;
import app.factory.manager.ManagerLookup;
import app.factory.manager.ManagerTreeNode;

/**
 * Creates {@link BigBitmapRequestManager} instances.
 */
public final class ContextFactory implements ManagerLookup.ManagerFactory {
	/**
	 * Each call builds a new BigBitmapRequestManager, which must be assignable to
	 * ContextRequestManager for this override to compile.
	 */
	@Override
    @NonNull
    public ContextRequestManager create(@NonNull AutoTimer glide, @NonNull LifecycleTracker lifecycle,
            @NonNull ManagerTreeNode requestManagerTreeNode, @NonNull Context context) {
        return new BigBitmapRequestManager(glide, lifecycle, requestManagerTreeNode, context);
    }
}
