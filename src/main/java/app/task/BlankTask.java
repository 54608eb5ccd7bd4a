/*
 * Minimal task that passes null as both title and priority.
 */
package app.task;

public class BlankTask extends Task {

    protected BlankTask() {
        super(null, null);
    }
}
