/*
 * Task carrying just a name and priority, with no extra behavior.
 */
package app.task;

public class NoopAction extends Task {

    public NoopAction(String name, Priority priority) {
        super(name, priority);
    }
}
