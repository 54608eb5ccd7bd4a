package app.task;

/**
 * Bare task with only a name and a priority, and no overrides.
 */
public class SimpleAction extends Task {

    public SimpleAction(String name, Priority priority) {
        super(name, priority);
    }
}
