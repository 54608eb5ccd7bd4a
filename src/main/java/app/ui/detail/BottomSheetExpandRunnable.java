/*
 * Runnable that calls setState(3) on the given bottom sheet behavior only when the behavior's i
 * field is 4 and the fragment's needsRefresh flag is set; while needsRefresh is false it leaves
 * the sheet untouched.
 */
package app.ui.detail;

import vpbs.ViewPagerBottomSheetBehavior;

public final class BottomSheetExpandRunnable implements Runnable {
    public final EventDetailFragment fragment;
    public final ViewPagerBottomSheetBehavior behavior;

    @Override
    public final void run() {
        EventDetailFragment fragment = this.fragment;
        ViewPagerBottomSheetBehavior behavior = this.behavior;
        // Expand when collapsed
        if (behavior.i == 4 && fragment.needsRefresh) {
            behavior.setState(3);
        }
    }

    public BottomSheetExpandRunnable(EventDetailFragment eventDetailFragment, ViewPagerBottomSheetBehavior obj) {
        this.fragment = eventDetailFragment;
        this.behavior = obj;
    }
}
