/*
 * Task holding only a name and a priority, with no behavior of its own.
 */
package app.task;

public class BareTask extends Task {

    public BareTask(String name, Priority priority) {
        super(name, priority);
    }

}
