/*
 * A Task subclass with no state, so its type alone carries the meaning.
 */
package app.task;

/**
 * Tells the screens that the recording locations changed.
 */
public class LocationsChangedTask extends Task {

    public LocationsChangedTask(String name, Priority priority) {
        super(name, priority);
    }
}
