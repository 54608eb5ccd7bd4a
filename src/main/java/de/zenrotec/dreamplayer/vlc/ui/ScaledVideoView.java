/*
 * A surface view whose measured size is the size offered by its parent multiplied by a scale
 * factor. A factor of exactly 1 keeps the standard measurement.
 */
package de.zenrotec.dreamplayer.vlc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class ScaledVideoView extends SurfaceView {
	public double scaleFactor = 1d;
	
    public ScaledVideoView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (scaleFactor == 1d)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // The spec size is used whatever its mode, and the product is truncated: 1080 x 0.5
            // gives 540, and 667 x 0.5 gives 333.
            setMeasuredDimension((int) (width * scaleFactor), (int) (height * scaleFactor));
        }
    }

    /**
     * The new factor takes effect at the next measure pass.
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
