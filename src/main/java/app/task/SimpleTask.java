/*
 * Plain task that hands its title and priority to Task unchanged.
 */
package app.task;

public class SimpleTask extends app.task.Task {

    public SimpleTask(String title, app.task.Task.Priority priority) {
        super(title, priority);
    }
}
