/*
 * Handles a click on a program row. When a program id is present, it refreshes the owner
 * EventListAdapter and calls handleItemClick as a short click; the stored program and selection
 * flag are not used.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class ProgramClickListener implements View.OnClickListener {

    public final EventListAdapter owner;
    public final Program item;
    public final String programId;
    public final boolean selected;

    public ProgramClickListener(final EventListAdapter owner, final String programId, final Program item, final boolean selected) {
        this.owner = owner;
        this.programId = programId;
        this.item = item;
        this.selected = selected;
    }

    @Override
    public void onClick(View v) {
        // A null id makes the click do nothing at all, not even a refresh.
        if (programId != null) {
            owner.refresh();
            owner.handleItemClick(programId, false);
        }
    }
}
