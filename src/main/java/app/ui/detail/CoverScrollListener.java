/*
 * Scroll listener that shrinks the cover image as the details content scrolls and posts the new
 * height to the UI thread through CoverHeightRunnable.
 */
package app.ui.detail;

import android.view.View;
import android.widget.ImageView;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;

public final class CoverScrollListener implements View.OnScrollChangeListener {
    public final EventDetailFragment fragment;

    @Override
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        EventDetailFragment fragment = this.fragment;
        // Scroll progress in percent of half the content height
        int percent = view.getScrollY() * 100 / (fragment.computeDetailsHeight() / 2);
        if (fragment.coverView.getVisibility() == View.VISIBLE) {
            fragment.coverView = (ImageView) fragment.rootView.findViewById(R.id.imageViewCover);
            double remaining = 100 - percent;
            double coverHeight = fragment.coverHeight;
            int height = (int) (remaining / 100.0 * coverHeight);
            // Past half the content height, percent exceeds 100 and the height goes negative, so
            // it is clamped to 0.
            int newHeight = height < 0 ? 0 : height;
            DreamFragment.mainActivity.runOnUiThread(new CoverHeightRunnable(fragment, newHeight));
        }
    }

    public CoverScrollListener(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
