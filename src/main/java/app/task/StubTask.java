/*
 * Minimal task built with null title and null priority.
 */
package app.task;

public class StubTask extends Task {

    protected StubTask() {
        super(null, null);
    }
}
