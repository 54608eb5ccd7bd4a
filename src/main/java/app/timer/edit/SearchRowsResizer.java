/*
 * Sizes the timer bottom sheet from a row count carried as the event's new Integer value: a
 * per-row height plus fixed padding, capped at the main scroll view's height, with the sheet
 * hidden when the count is zero.
 */
package app.timer.edit;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

import app.enigma2.AppSettings;

public final class SearchRowsResizer implements Runnable {
    public final TimerEditFragment fragment;
    public final PropertyChangeEvent event;

    @Override
    public final void run() {
        TimerEditFragment fragment;
        PropertyChangeEvent event;
        LinearLayout linearLayoutBottomSheet;
        ScrollView scrollView;
        Integer adapter;
        int position;
        int updateTitleViews;
        fragment = this.fragment;
        event = this.event;
        linearLayoutBottomSheet = fragment.rootView.findViewById(R.id.bottom_sheet_timer);
        scrollView = fragment.rootView.findViewById(R.id.scrollViewMain);
        adapter = (Integer) event.getNewValue();
        "Updating searchMaxRows ".concat(String.valueOf(adapter));
        // Example: 3 rows at density 2 give 3*78*2 = 468px, then 60dp and 2dp per row add 120 +
        // 12, for 600px in total if dpToPx uses the same density.
        position = (int) (((float) adapter) * (78.0f * fragment.getActivityResources().getDisplayMetrics().density));
        updateTitleViews = 60;
        position += AppSettings.dpToPx(updateTitleViews);
        updateTitleViews = 2;
        position += AppSettings.dpToPx(updateTitleViews) * adapter;
        if (position > scrollView.getHeight()) {
            position = scrollView.getHeight();
        }
        // Zero rows replace the capped value with a fixed 50dp height.
        if (adapter == 0) {
            position = AppSettings.dpToPx(50);
        }
        linearLayoutBottomSheet.getLayoutParams().height = position;
        linearLayoutBottomSheet.setMinimumHeight(position);
        // 0 is View.VISIBLE and 8 is View.GONE.
        linearLayoutBottomSheet.setVisibility(adapter > 0 ? 0 : 8);
    }

    public SearchRowsResizer(TimerEditFragment timereditfragment, PropertyChangeEvent propertychangeevent) {
        fragment = timereditfragment;
        event = propertychangeevent;
    }
}
