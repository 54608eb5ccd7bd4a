/*
 * Plugs into Glide's request manager retrieval as its factory, so each RequestManager Glide
 * obtains through it is a BigBitmapRequestManager built from the Glide instance, lifecycle, tree
 * node and context that Glide hands in.
 */
package app.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import app.bigbitmap.BigBitmapRequestManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Creates {@link BigBitmapRequestManager} instances.
 */
public final class ContextFactory implements RequestManagerRetriever.RequestManagerFactory {
	/**
	 * Each call builds a new BigBitmapRequestManager.
	 */
	@Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode requestManagerTreeNode, @NonNull Context context) {
        // Arguments are forwarded unchanged and in the same order, so the returned manager follows
        // the caller's lifecycle and request tree.
        return new BigBitmapRequestManager(glide, lifecycle, requestManagerTreeNode, context);
    }
}
