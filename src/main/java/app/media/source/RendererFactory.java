/*
 * Extends ExoPlayer's DefaultRenderersFactory, passing the context to the parent and keeping the
 * HDR setting as a nullable Boolean field.
 */
package app.media.source;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;

public class RendererFactory extends DefaultRenderersFactory {

    static {
        new AudioCapabilities(new int[]{2}, 2);
    }

    public final Boolean hdrEnabled;

    public RendererFactory(Context context, Boolean hdrEnabled, Boolean videoDPad, Boolean frameReleaseEnabled) {
        super(context);
        this.hdrEnabled = hdrEnabled;
    }
}
