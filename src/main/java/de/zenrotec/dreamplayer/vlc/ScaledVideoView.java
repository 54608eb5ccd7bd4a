/*
 * A surface view that can shrink or enlarge its measured size by a factor.
 */
package de.zenrotec.dreamplayer.vlc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Helper class to scale the surface view of VLC
 */
public class ScaledVideoView extends SurfaceView {
    public double scaleFactor = 1.0;

    public ScaledVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // At exactly 1.0 normal measuring is kept. Otherwise both offered sizes are scaled and
        // truncated, and the spec mode is ignored. Example: 1280x720 at 0.5 gives 640x360.
        if (scaleFactor == 1.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension((int) (width * scaleFactor), (int) (height * scaleFactor));
        }

    }

    /**
     * The new factor takes effect only at the next measure pass, since no layout is requested
     * here.
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
