/*
 * Runnable that writes a precomputed pixel height into the cover view's layout params and calls
 * requestLayout, without which the changed params would not be laid out again.
 */
package app.ui.detail;

public final class CoverHeightRunnable implements Runnable {
    public final EventDetailFragment fragment;
    public final int height;

    @Override
    public final void run() {
        EventDetailFragment fragment = this.fragment;
        int height = this.height;
        fragment.coverView.getLayoutParams().height = height;
        fragment.coverView.requestLayout();
    }

    public CoverHeightRunnable(EventDetailFragment eventDetailFragment, int i) {
        this.fragment = eventDetailFragment;
        this.height = i;
    }
}
