package app.task;

/**
 * Placeholder task without name or priority.
 */
public class PlaceholderAction extends Task {

    /**
     * Protected, so only subclasses and package code can create it. Its name and priority are
     * null.
     */
    protected PlaceholderAction() {
        super(null, null);
    }

}
