/*
 * Handles a click on an EPG item. When a program id is present, it refreshes the owner
 * EpgCursorAdapter and passes the id, program and selection flag to handlePiconClick as a short
 * click.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class ItemClickListener implements View.OnClickListener {

    public final EpgCursorAdapter owner;
    public final Program item;
    public final String programId;
    public final boolean selected;

    public ItemClickListener(final EpgCursorAdapter owner, final String programId, final Program item, final boolean selected) {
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
            owner.handlePiconClick(programId, false, item, selected);
        }
    }
}
