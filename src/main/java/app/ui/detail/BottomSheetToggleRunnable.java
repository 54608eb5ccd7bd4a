package app.ui.detail;

import vpbs.ViewPagerBottomSheetBehavior;

public final class BottomSheetToggleRunnable implements Runnable {
    public final EventDetailFragment fragment;
    public final ViewPagerBottomSheetBehavior behavior;

    @Override
    public final void run() {
        EventDetailFragment fragment = this.fragment;
        ViewPagerBottomSheetBehavior behavior = this.behavior;
        // Any other state leaves the sheet alone, and so does a sheet with needsRefresh still
        // false.
        int state = behavior.i;
        // 4 = collapsed, 3 = expanded
        if (state == 4 && fragment.needsRefresh) {
            behavior.setState(3);
        } else if (state == 3 && fragment.needsRefresh) {
            behavior.setState(4);
        }
    }

    public BottomSheetToggleRunnable(EventDetailFragment eventDetailFragment, ViewPagerBottomSheetBehavior obj) {
        this.fragment = eventDetailFragment;
        this.behavior = obj;
    }
}
