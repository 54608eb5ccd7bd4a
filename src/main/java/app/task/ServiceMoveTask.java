/*
 * A Task bundling a ServiceList, an EpgItem, a target index and a tv flag, all final and fixed at
 * construction.
 */
package app.task;

import app.data.EpgItem;
import app.data.ServiceList;

/**
 * Moves a service to another position inside its bouquet.
 */
public class ServiceMoveTask extends Task {

    public final ServiceList bouquet;
    public final EpgItem service;
    /**
     * The index is stored unchecked, so a negative or too-large position passes through to
     * whatever handles the task.
     */
    public final int index;
    public final boolean tv;

    public ServiceMoveTask(String name, Priority priority, ServiceList bouquet, EpgItem service, int index, boolean tv) {
        super(name, priority);
        this.bouquet = bouquet;
        this.service = service;
        this.index = index;
        this.tv = tv;
    }

    public ServiceList getBouquet() {
        return bouquet;
    }

    public EpgItem getService() {
        return service;
    }

    public int getIndex() {
        return index;
    }

    public boolean isTv() {
        return tv;
    }
}
