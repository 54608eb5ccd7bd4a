package app.epg.list;

import android.view.View;

import app.data.Program;

/**
 * Handles a long press by toggling selection on the owner EventListAdapter for the view given at
 * construction, not for the view that received the press.
 */
public class ViewLongClickListener implements View.OnLongClickListener {

    public final EventListAdapter owner;
    public final View view;
    public final Program item;

    public ViewLongClickListener(final EventListAdapter owner, final View view, final Program item) {
        this.owner = owner;
        this.view = view;
        this.item = item;
    }

    @Override
    public boolean onLongClick(final View v) {
        return owner.toggleSelection(view, item);
    }

}
