/*
 * Handles a long press on a program row. When a program id is present, it refreshes the owner
 * EventListAdapter and calls handleItemClick as a long press.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class ProgramLongClickListener implements View.OnLongClickListener {

    public final EventListAdapter owner;
    public final Program item;
    public final String programId;
    public final boolean selected;

    public ProgramLongClickListener(final EventListAdapter owner, final String programId, final Program item, final boolean selected) {
        this.owner = owner;
        this.programId = programId;
        this.item = item;
        this.selected = selected;
    }

    @Override
    public boolean onLongClick(final View v) {
        if (programId != null) {
            owner.refresh();
            owner.handleItemClick(programId, true);
        }
        // Returns true even when the id is null, so the long press is always consumed.
        return true;
    }

}
