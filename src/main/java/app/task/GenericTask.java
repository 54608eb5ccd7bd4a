/*
 * Task holding only a name and a priority, adding nothing to the base class.
 */
package app.task;

public class GenericTask extends Task {

    public GenericTask(String name, Priority priority) {
        super(name, priority);
    }

}
