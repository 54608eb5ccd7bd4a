/*
 * A Task subclass that adds nothing to its name and priority.
 */
package app.task;

/**
 * Stores the receiver's movie directories in the local database.
 */
public class MovieDirTask extends Task {

    public MovieDirTask(String name, Priority priority) {
        super(name, priority);
    }
}
