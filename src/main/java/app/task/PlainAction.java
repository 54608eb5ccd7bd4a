/*
 * Minimal task built from a name and priority alone.
 */
package app.task;

public class PlainAction extends Task {

    public PlainAction(String name, Priority priority) {
        super(name, priority);
    }
}
