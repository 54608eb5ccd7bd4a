/*
 * Click handler tied to one search-result Program: when owner.getEvents() is empty, a tap opens
 * the detail view for that event in the owner's list; otherwise the tap goes to
 * owner.toggleSelection.
 */
package app.epg.search;

import android.view.View;
import android.widget.ListView;

import app.data.Program;

public class EventClickListener implements View.OnClickListener {
    public final SearchRequestAdapter owner;
    public final Program event;

    public EventClickListener(SearchRequestAdapter searchRequestAdapter, Program next) {
        owner=searchRequestAdapter;
        event = next;
    }

    @Override
    public void onClick(View v) {
        if (owner.getEvents().size() == 0) {
            owner.listener.showDetailView(owner.activity, event, (ListView) owner.listView, owner.query, true, false);
        } else {
            owner.toggleSelection(v, event);
        }
    }
}
