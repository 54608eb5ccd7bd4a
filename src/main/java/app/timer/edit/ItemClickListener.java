/*
 * Handles a tap on an autotimer row for one SearchCriteria. When the adapter's event list is
 * empty, the tap opens the autotimer editor for that item; otherwise it toggles the row's
 * selection.
 */
package app.timer.edit;

import android.view.View;

import app.autotimer.edit.SearchCriteria;
import app.dialog.DreamFragment;

// Autotimer リストアイテムのクリックリスナー
public class ItemClickListener implements View.OnClickListener {
    public final AutotimerAdapter adapter;
    public final SearchCriteria item;

    public ItemClickListener(AutotimerAdapter adapter, SearchCriteria item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (adapter.getEvents().size() == 0) {
            adapter.refresh();
            // The adapter's listener must be a TimerFragment or this cast throws
            // ClassCastException; the current tab is paused before the editor opens.
            TimerFragment fragment = (TimerFragment) adapter.listener;
            if (fragment != null) {
                fragment.pagerAdapter2.pauseCurrent();
                fragment.showAutoTimerEditor(DreamFragment.mainActivity, item, false, false);
            }
        } else {
            adapter.toggleSelection(v, item);
        }
    }
}
