/*
 * Runnable built from a property change event whose new value is a row count. It sets the main
 * layout's bottom margin from suppressScroll, sizes the bottom sheet from that count, and then
 * sets needsRefresh, the flag the expand and toggle runnables check. Any exception, including a
 * failed cast of the event value, is caught and logged.
 */
package app.ui.detail;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

/**
 * Lays out the detail screen on a property change. The margin is reapplied on every event, but the
 * sheet is sized only once, while needsRefresh is false.
 */
public final class DetailsLayoutRunnable implements Runnable {
    public final EventDetailFragment fragment;
    public final PropertyChangeEvent event;

    @Override
    public final void run() {
        EventDetailFragment fragment = this.fragment;
        PropertyChangeEvent event = this.event;
        try {
            LinearLayout bottomSheet = (LinearLayout) fragment.rootView.findViewById(R.id.bottom_sheet);
            ScrollView scrollView = (ScrollView) fragment.rootView.findViewById(R.id.scrollViewDetailsContent);
            View contentRow = fragment.rootView.findViewById(R.id.tableRowDetailsContent);
            // The main layout's params are cast to FrameLayout.LayoutParams, so it must sit in a
            // FrameLayout; otherwise the exception ends in the catch below.
            if (fragment.suppressScroll) {
                // The main layout is lifted by the action bar height plus getStatusBarOffset().
                int bottomMargin = DreamFragment.mainActivity.getSupportActionBar().getHeight() + fragment.getStatusBarOffset();
                ((FrameLayout.LayoutParams) fragment.rootView.findViewById(R.id.mainLayoutView).getLayoutParams())
                        .setMargins(0, 0, 0, bottomMargin);
            } else {
                ((FrameLayout.LayoutParams) fragment.rootView.findViewById(R.id.mainLayoutView).getLayoutParams())
                        .setMargins(0, 0, 0, 0);
            }
            if (!fragment.needsRefresh) {
                // A non-Integer value throws ClassCastException and a null one a
                // NullPointerException at intValue; both skip the sizing and leave needsRefresh
                // false.
                Integer maxRows = (Integer) event.getNewValue();
                String message = "Updating searchMaxRows " + maxRows;
                // 78 dp per row plus dpToPx(60). For example, density 2 and 3 rows gives 2 * 78
                // * 3 = 468 px plus that offset.
                int rowsHeight = (int) (fragment.getActivityResources().getDisplayMetrics().density * 78.0F * maxRows.intValue()) + AppSettings.dpToPx(60);
                // Adds dpToPx(2) per row, so 3 rows add 3 * dpToPx(2) on top of rowsHeight.
                int sheetHeight = maxRows.intValue() * AppSettings.dpToPx(2) + rowsHeight;
                // The total is capped at the scroll view's current height.
                if (sheetHeight > scrollView.getHeight()) {
                    sheetHeight = scrollView.getHeight();
                }
                // Zero rows always gives dpToPx(50), even past the cap, because this check runs
                // after it.
                if (maxRows.intValue() == 0) {
                    sheetHeight = AppSettings.dpToPx(50);
                }
                bottomSheet.getLayoutParams().height = sheetHeight;
                bottomSheet.setMinimumHeight(sheetHeight);
                String sizeMessage = "Bottom Sheet size: " + sheetHeight + " / " + contentRow.getHeight() + " Max rows: " + maxRows;
                // Set last, so a later event leaves the sheet size alone and only updates the
                // margin.
                fragment.needsRefresh = true;
            }
        } catch (Exception e) {
            AppSettings.logError("Exception in FragmentEventDetail.run", e);
        }
    }

    public DetailsLayoutRunnable(EventDetailFragment eventDetailFragment, PropertyChangeEvent obj) {
        this.fragment = eventDetailFragment;
        this.event = obj;
    }
}
