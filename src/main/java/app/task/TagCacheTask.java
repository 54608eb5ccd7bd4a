/*
 * A Task subclass carrying nothing beyond its name and priority.
 */
package app.task;

/**
 * Clears the cached tag list.
 */
public class TagCacheTask extends Task {

    public TagCacheTask(String name, Priority priority) {
        super(name, priority);
    }
}
