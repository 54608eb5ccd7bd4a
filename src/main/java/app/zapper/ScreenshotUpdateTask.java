/*
 * Shows a newly received screenshot: it displays the event's Bitmap, stores the bitmap's pixel
 * height in the shared static screenshotHeight, and resizes the layout around it.
 */
package app.zapper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

class ScreenshotUpdateTask implements Runnable{
    private final ZapperFragment fragment;
    private final PropertyChangeEvent event;

    @Override
    public final void run() {
        // A null value is ignored, which leaves the previous image and height in place.
        if (event.getNewValue() != null) {
            fragment.rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
            ((ImageView) fragment.rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap((Bitmap) event.getNewValue());
            // updateLayoutHeights caps this value at half the screen height. For example, a
            // 1080-pixel bitmap on a 1600-pixel screen becomes 800.
            ZapperFragment.screenshotHeight = ((Bitmap) event.getNewValue()).getHeight();
            fragment.updateLayoutHeights();
        }
    }

    ScreenshotUpdateTask(ZapperFragment fragment, PropertyChangeEvent event) {
        this.fragment = fragment;
        this.event = event;
    }
}
