/*
 * Task with a null name and null priority and no behavior of its own; its protected constructor
 * limits creation to subclasses and the package.
 */
package app.task;

public class NullTask extends Task {

    protected NullTask() {
        super(null, null);
    }

}
