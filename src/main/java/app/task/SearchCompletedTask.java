/*
 * Adds no state to Task, so only its type, name and priority distinguish it.
 */
package app.task;

/**
 * Tells the search screens that a search has finished.
 */
public class SearchCompletedTask extends Task {

    public SearchCompletedTask(String name, Priority priority) {
        super(name, priority);
    }
}
