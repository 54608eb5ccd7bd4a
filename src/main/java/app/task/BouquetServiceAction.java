/*
 * Carries a service, the bouquet it belongs to, a position index and an active flag, all final and
 * read through getters. Execute is empty, so neither success nor failure produces feedback from
 * this class.
 */
package app.task;

import android.app.Activity;

import app.data.EpgItem;
import app.data.ServiceList;

public class BouquetServiceAction extends Task {
    public final ServiceList bouquet;

    /**
     * Stored without a bounds check against the bouquet.
     */
    public final int index;

    public final EpgItem service;

    public final boolean active;

    public BouquetServiceAction(String name, Priority priority, EpgItem service, String channel, ServiceList bouquet, int index, boolean active) {
        super(name, priority);
        this.bouquet = bouquet;
        this.index = index;
        this.service = service;
        this.active = active;
    }

    public ServiceList getBouquet() {
        return bouquet;
    }

    public int getIndex() {
        return index;
    }

    public EpgItem getService() {
        return service;
    }

    public boolean getActive() {
        return active;
    }

    @Override
    public void execute(Activity activity) {

    }
}
