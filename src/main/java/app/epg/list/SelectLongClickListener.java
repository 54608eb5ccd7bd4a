/*
 * Handles a long press on an EPG row by toggling the item's selection on the owner, and returns
 * whatever toggleSelection returns.
 */
package app.epg.list;

import android.view.View;

import app.data.Program;

public class SelectLongClickListener implements View.OnLongClickListener {

    public final EpgCursorAdapter owner;
    public final Program item;

    public SelectLongClickListener(final EpgCursorAdapter owner, final Program item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public boolean onLongClick(final View v) {
        return owner.toggleSelection(v, item);
    }

}
