package app.task;

/**
 * Bare task. The disabled argument is not stored.
 */
public class SilentAction extends Task {

    public SilentAction(String name, Priority priority, boolean disabled) {
        super(name, priority);
    }
}
