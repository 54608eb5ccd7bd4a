/*
 * A Task subclass with no fields, so only its type, name and priority tell it apart.
 */
package app.task;

/**
 * Announces that the data update notification starts.
 */
public class NotificationStartTask extends Task {

    public NotificationStartTask(String name, Priority priority) {
        super(name, priority);
    }
}
