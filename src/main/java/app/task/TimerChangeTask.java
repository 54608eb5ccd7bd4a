package app.task;

import app.data.Program;

/**
 * Changes a timer's location and tags; while a player runs, the change waits.
 */
public class TimerChangeTask extends Task {

    public final Program event;
    public final String location;
    public final String tags;

    public TimerChangeTask(String name, Priority priority, Program event, String location, String tags) {
        super(name, priority);
        this.event = event;
        this.location = location;
        this.tags = tags;
    }

    public Program getEvent() {
        return event;
    }

    public String getLocation() {
        return location;
    }

    public String getTags() {
        return tags;
    }
}
