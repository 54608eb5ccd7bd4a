/*
 * Expands the timer editor's bottom sheet whenever another page is picked: the listener looks up
 * the sheet's behaviour and posts an ExpandSheetTask to the UI thread, which expands only a
 * collapsed sheet.
 */
package app.timer.edit;

import android.view.View;
import android.widget.LinearLayout;

import app.dialog.DreamFragment;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import vpbs.ViewPagerBottomSheetBehavior;

public final class SheetPageListener implements CustomTitlePageIndicator.OnPageSelectedListener {

	public final TimerEditFragment sheet;

	@Override
	public final void onPageSelected(int position) {
		View sheetView = sheet.rootView.findViewById(R.id.bottom_sheet_timer);

		ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.a((LinearLayout) sheetView);
		DreamFragment.mainActivity.runOnUiThread(new ExpandSheetTask(behavior));
	}

	public SheetPageListener(TimerEditFragment sheet) {
		this.sheet = sheet;
	}

}
