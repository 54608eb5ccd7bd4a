/*
 * Passes a long press to the adapter's toggleSelection and returns its result, so the press counts
 * as handled only when the adapter actually toggled the service.
 */
package app.epg.search;

import android.view.View;

import app.data.Program;

public class ServiceLongClickListener implements View.OnLongClickListener {

    public final Program event;
    public final ServiceSearchAdapter owner;

    public ServiceLongClickListener(ServiceSearchAdapter serviceSearchAdapter, Program event) {
        this.owner = serviceSearchAdapter;
        this.event = event;
    }

    @Override
    public boolean onLongClick(View v) {
        return this.owner.toggleSelection(v, event);
    }
}
