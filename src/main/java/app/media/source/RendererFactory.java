package app.media.source;

import android.content.Context;

import d.e.b.b.a1.j_2;
import d.e.b.b.w;

public class RendererFactory extends w {

    static {
        new j_2(new int[]{2}, 2);
    }

    /**
     * This is a boxed Boolean, so it may hold null.
     */
    public final Boolean hdrEnabled;

    public RendererFactory(Context context, Boolean hdrEnabled, Boolean videoDPad, Boolean frameReleaseEnabled) {
        super(context);
        this.hdrEnabled = hdrEnabled;
    }
}
