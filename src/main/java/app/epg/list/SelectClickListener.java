/*
 * Handles a tap on an EPG row that depends on selection mode: with no events selected it opens the
 * detail view, and otherwise it toggles the tapped item's selection.
 */
package app.epg.list;

import android.view.View;
import android.widget.ListView;

import app.data.Program;

public class SelectClickListener implements View.OnClickListener {

    public final EpgCursorAdapter owner;
    public final Program item;

    public SelectClickListener(final EpgCursorAdapter owner, final Program item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (owner.selectedEvents.size() == 0) {
            // Casts the owner's listView to ListView, so this path assumes that type.
            owner.listener.showDetailView(owner.activity, item, (ListView) owner.listView, owner.query, false, false);
        } else {
            owner.toggleSelection(v, item);
        }
    }
}
