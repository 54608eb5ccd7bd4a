/*
 * A Task subclass with no state, so its type alone sets it apart.
 */
package app.task;

/**
 * Removes the finished timers, on the receiver and in the local list.
 */
public class TimerCleanupTask extends Task {

    public TimerCleanupTask(String name, Priority priority) {
        super(name, priority);
    }
}
