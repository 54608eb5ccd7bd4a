package app.timer.edit;

import vpbs.ViewPagerBottomSheetBehavior;

/**
 * Posted to the UI thread by SheetPageListener on every page change.
 */
public final class ExpandSheetTask implements Runnable {

	public final ViewPagerBottomSheetBehavior sheetBehavior;

	@Override
	public final void run() {
		ViewPagerBottomSheetBehavior behavior = sheetBehavior;

		// Expand the sheet (state 3) only while it is collapsed (state 4)
		if (behavior.i == 4) {
			behavior.setState(3);
		}
	}

	public ExpandSheetTask(ViewPagerBottomSheetBehavior behavior) {
		sheetBehavior = behavior;
	}

}
