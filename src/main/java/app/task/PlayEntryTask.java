/*
 * A Task holding one final EpgItem reference, stored without copying, so later changes to that
 * item are visible through the task.
 */
package app.task;

import app.data.EpgItem;

/**
 * Switches the receiver to a service.
 */
public class PlayEntryTask extends Task {

    public final EpgItem service;

    public PlayEntryTask(String name, Priority priority, EpgItem service) {
        super(name, priority);
        this.service = service;
    }

    public EpgItem getService() {
        return service;
    }
}
