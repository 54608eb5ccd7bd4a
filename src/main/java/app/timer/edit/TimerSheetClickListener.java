/*
 * On click, finds the bottom-sheet behavior of the fragment's bottom_sheet_timer layout and posts
 * a BottomSheetToggler to the UI thread of DreamFragment.mainActivity, so each click flips the
 * sheet state.
 */
package app.timer.edit;

import android.view.View;
import android.widget.LinearLayout;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;

import vpbs.ViewPagerBottomSheetBehavior;

public final class TimerSheetClickListener implements View.OnClickListener {
    public final TimerEditFragment fragment;

    @Override
    public final void onClick(android.view.View view) {
        ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.from((LinearLayout) this.fragment.rootView.findViewById(R.id.bottom_sheet_timer));
        DreamFragment.mainActivity.runOnUiThread(new BottomSheetToggler(behavior));
    }

    public TimerSheetClickListener(TimerEditFragment fragment) {
        this.fragment = fragment;
    }
}
