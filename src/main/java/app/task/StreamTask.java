/*
 * A Task holding one final EpgItem reference, stored as passed without copying.
 */
package app.task;

import app.data.EpgItem;

/**
 * Streams a service to the phone.
 */
public class StreamTask extends Task {

    public final EpgItem service;

    public StreamTask(String name, Priority priority, EpgItem service) {
        super(name, priority);
        this.service = service;
    }

    public EpgItem getService() {
        return service;
    }
}
