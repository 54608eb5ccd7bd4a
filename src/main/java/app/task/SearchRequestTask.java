/*
 * A Task subclass with no fields beyond its name and priority.
 */
package app.task;

/**
 * Runs the saved search requests.
 */
public class SearchRequestTask extends Task {

    public SearchRequestTask(String name, Priority priority) {
        super(name, priority);
    }
}
