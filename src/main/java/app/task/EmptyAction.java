/*
 * Task with only a name and priority, adding no behavior.
 */
package app.task;

public class EmptyAction extends Task {

    public EmptyAction(String name, Priority priority) {
        super(name, priority);
    }
}
