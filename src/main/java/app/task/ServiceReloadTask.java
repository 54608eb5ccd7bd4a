/*
 * A Task subclass with only a name and a priority.
 */
package app.task;

/**
 * Reloads the service lists.
 */
public class ServiceReloadTask extends Task {

    public ServiceReloadTask(String name, Priority priority) {
        super(name, priority);
    }
}
