/*
 * After a view-settings change, empties and hides the screenshot image and the now-playing row. It
 * then requests fresh data and recomputes the grid and scroll heights.
 */
package app.zapper;

import android.view.View;
import android.widget.ImageView;

import de.zenrotec.tvh.player.R;

class ScreenshotClearTask implements Runnable{
    private final ZapperFragment fragment;

    @Override
    public final void run() {

        ((ImageView)fragment.rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
        fragment.rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);
        // refreshData queues a new active-service request only when previews are enabled.
        fragment.refreshData();
        fragment.updateLayoutHeights();

    }

    ScreenshotClearTask(ZapperFragment fragment) {
        this.fragment = fragment;
    }
}
