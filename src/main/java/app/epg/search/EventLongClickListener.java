/*
 * Long-press handler for one Program that always passes the press to the owner's toggleSelection
 * and returns true, which tells Android the press was consumed so no click follows.
 */
package app.epg.search;

import android.view.View;

import app.data.Program;

public class EventLongClickListener implements View.OnLongClickListener {

    public final SearchRequestAdapter owner;
    public final Program event;

    public EventLongClickListener(SearchRequestAdapter eventCursorAdapter, Program next) {
        this.owner=eventCursorAdapter;
        event = next;
    }

    @Override
    public boolean onLongClick(View v) {
        owner.toggleSelection(v, event);
        return true;
    }
}
