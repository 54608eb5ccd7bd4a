/*
 * Adds no fields to Task, so only its type, name and priority tell it apart.
 */
package app.task;

/**
 * Looks for a reachable receiver address; the message holds the one found.
 */
public class ConnectionCheckTask extends Task {

    public ConnectionCheckTask(String name, Priority priority) {
        super(name, priority);
    }
}
