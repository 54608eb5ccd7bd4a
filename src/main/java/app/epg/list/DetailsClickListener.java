/*
 * Handles a details click from an EventListAdapter row by refreshing the adapter and then opening
 * the timer editor for the bound program.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;
import app.dialog.DreamFragment;

public class DetailsClickListener implements View.OnClickListener {

    public final EventListAdapter owner;
    public final Program item;

    public DetailsClickListener(final EventListAdapter owner, final Program item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        owner.refresh();
        // Uses the static DreamFragment.mainActivity instead of an activity held by the adapter;
        // the editor opens only when it and the listener exist.
        if (owner.listener != null && DreamFragment.mainActivity != null) {
            owner.listener.showTimerEditor(DreamFragment.mainActivity, false, item);
        }
    }
}
