/*
 * Passes a tap on a service row to the adapter's toggleSelection for that row's Program and drops
 * its result, since onClick returns nothing.
 */
package app.epg.search;

import android.view.View;

import app.data.Program;

public class ServiceClickListener implements View.OnClickListener {
    public final Program event;
    public final ServiceSearchAdapter owner;

    public ServiceClickListener(ServiceSearchAdapter serviceSearchAdapter, Program event) {
        this.owner = serviceSearchAdapter;
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        this.owner.toggleSelection(v, event);

    }
}
