/*
 * A VideoView that, when scaleFactor is not 1.0, sizes itself to the parent-offered width and
 * height multiplied by that factor instead of using VideoView's own measurement.
 */
package de.zenrotec.dreamplayer.exo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class ScaledVideoView extends VideoView {

    public double scaleFactor = 1.0;

    public ScaledVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (scaleFactor == 1.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The spec mode is ignored; for example 1920x1080 at a factor of 1.2 measures
            // 2304x1296, with fractions truncated.
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            int h = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension((int) (w * scaleFactor), (int) (h * scaleFactor));
        }
    }

    /**
     * Takes effect only on the next measure pass, because no layout is requested here.
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
