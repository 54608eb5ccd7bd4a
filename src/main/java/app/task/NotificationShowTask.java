/*
 * A Task subclass with no fields, identified only by its type.
 */
package app.task;

/**
 * Posts the data update notification.
 */
public class NotificationShowTask extends Task {

    public NotificationShowTask(String name, Priority priority) {
        super(name, priority);
    }
}
