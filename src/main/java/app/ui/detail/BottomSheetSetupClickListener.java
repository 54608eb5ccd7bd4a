/*
 * Click handler that finds the bottom_sheet LinearLayout in the fragment's root view, gets its
 * behavior through ViewPagerBottomSheetBehavior.a, and posts a BottomSheetToggleRunnable to the
 * main activity's UI thread to switch the sheet between states 3 and 4.
 */
package app.ui.detail;

import android.view.View;
import android.widget.LinearLayout;

import de.zenrotec.tvh.player.R;

import vpbs.ViewPagerBottomSheetBehavior;

import app.dialog.DreamFragment;

public final class BottomSheetSetupClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;

    @Override
    public final void onClick(View view) {
        EventDetailFragment fragment = this.fragment;
        ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.a((LinearLayout) fragment.rootView.findViewById(R.id.bottom_sheet));
        DreamFragment.mainActivity.runOnUiThread(new BottomSheetToggleRunnable(fragment, behavior));
    }

    public BottomSheetSetupClickListener(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
