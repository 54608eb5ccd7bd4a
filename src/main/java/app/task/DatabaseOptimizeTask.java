/*
 * A Task subclass with no state beyond its name and priority.
 */
package app.task;

/**
 * Compacts the local database.
 */
public class DatabaseOptimizeTask extends Task {

    public DatabaseOptimizeTask(String name, Priority priority) {
        super(name, priority);
    }
}
