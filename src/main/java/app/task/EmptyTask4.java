/*
 * Task with a null name and null priority and no behavior of its own.
 */
package app.task;

public class EmptyTask4 extends Task {
    protected EmptyTask4() {
        super(null, null);
    }
}
