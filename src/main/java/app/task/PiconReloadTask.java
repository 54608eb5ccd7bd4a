/*
 * Adds no state or behaviour to Task, so only its type matters.
 */
package app.task;

/**
 * Deletes the stored picons, as the picon settings ask, and loads them again.
 */
public class PiconReloadTask extends Task {

    public PiconReloadTask(String name, Priority priority) {
        super(name, priority);
    }
}
