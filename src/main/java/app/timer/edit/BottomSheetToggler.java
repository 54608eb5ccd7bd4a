/*
 * Runnable that swaps between two states: when behavior.i is 4 it calls setState(3), when it is 3
 * it calls setState(4), and any other value is left alone.
 */
package app.timer.edit;

import vpbs.ViewPagerBottomSheetBehavior;

public final class BottomSheetToggler implements Runnable {
    public final ViewPagerBottomSheetBehavior behavior;

    @Override
    public final void run() {
        if (this.behavior.i == 4) {
            this.behavior.setState(3);
        } else if (this.behavior.i == 3) {
            this.behavior.setState(4);
        }
    }

    public BottomSheetToggler(ViewPagerBottomSheetBehavior viewpagerbottomsheetbehavior) {
        this.behavior = viewpagerbottomsheetbehavior;
    }
}
