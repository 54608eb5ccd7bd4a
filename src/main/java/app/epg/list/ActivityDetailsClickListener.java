/*
 * Handles a click on an EPG list row by refreshing the owning EpgCursorAdapter and then asking its
 * listener to open the timer editor for the bound program.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class ActivityDetailsClickListener implements View.OnClickListener {

    public final EpgCursorAdapter owner;
    public final Program item;

    public ActivityDetailsClickListener(final EpgCursorAdapter owner, final Program item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        owner.refresh();
        // Both checks are needed because the editor call takes the owner's activity; if either is
        // missing, the click only refreshes.
        if (owner.listener != null && owner.activity != null) {
            owner.listener.showTimerEditor(owner.activity, false, item);
        }
    }
}
