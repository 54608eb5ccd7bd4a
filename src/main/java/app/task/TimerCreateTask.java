/*
 * A Task bundling an event Program, a service EpgItem, and location and tags strings, all final
 * and stored as passed.
 */
package app.task;

import app.data.EpgItem;
import app.data.Program;

/**
 * Creates a timer for an event on a service.
 */
public class TimerCreateTask extends Task {

    public final Program event;
    public final EpgItem service;
    /**
     * location and tags are plain strings with no check here, so null or empty values pass
     * straight through to whatever handles the task.
     */
    public final String location;
    public final String tags;

    public TimerCreateTask(String name, Priority priority, Program event, EpgItem service, String location, String tags) {
        super(name, priority);
        this.event = event;
        this.service = service;
        this.location = location;
        this.tags = tags;
    }

    public Program getEvent() {
        return event;
    }

    public EpgItem getService() {
        return service;
    }

    public String getLocation() {
        return location;
    }

    public String getTags() {
        return tags;
    }
}
