/*
 * A Task holding one final EpgItem, kept by reference as passed. It adds no behaviour to Task.
 */
package app.task;

import app.data.EpgItem;

/**
 * Reloads the events of one service.
 */
public class ServiceEventsTask extends Task {

    public final EpgItem service;

    public ServiceEventsTask(String name, Priority priority, EpgItem service) {
        super(name, priority);
        this.service = service;
    }

    public EpgItem getService() {
        return service;
    }
}
