/*
 * Task holding only a name and a priority, with no added behavior.
 */
package app.task;

public class PlainTask5 extends Task {

    public PlainTask5(String name, Priority priority) {
        super(name, priority);
    }

}
