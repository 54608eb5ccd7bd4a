/*
 * Bare task holding only a name and priority, nothing more.
 */
package app.task;

public class PassiveAction extends Task {

    public PassiveAction(String name, Priority priority) {
        super(name, priority);
    }
}
