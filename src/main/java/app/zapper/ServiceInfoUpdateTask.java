/*
 * Applies an active-service change: it refreshes data, marks the new channel as selected in the
 * picon grid or clears the selection, then recomputes the layout heights.
 */
package app.zapper;

import app.data.EpgItem;

import java.beans.PropertyChangeEvent;

class ServiceInfoUpdateTask implements Runnable{
    private final ZapperFragment fragment;
    private final PropertyChangeEvent event;

    @Override
    public final void run() {
        // If no adapter has been built yet, the event is dropped entirely.
        if (fragment.piconLoader != null) {
            fragment.refreshData();

            if (event.getNewValue() != null) {
                fragment.piconLoader.setSelectedChannel((EpgItem) event.getNewValue());
            } else {
                fragment.piconLoader.setSelectedChannel(null);
                // A zero height makes updateLayoutHeights hide the preview scroll view and give
                // the grid the full height.
                ZapperFragment.screenshotHeight = 0;
            }
            fragment.updateLayoutHeights();
        }
    }

    ServiceInfoUpdateTask(ZapperFragment fragment, PropertyChangeEvent event) {
        this.fragment = fragment;
        this.event = event;
    }
}
