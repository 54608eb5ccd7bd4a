/*
 * A Task subclass with no fields, so only its type, name and priority tell it apart.
 */
package app.task;

/**
 * Stamps the end of a data update into the stored update status.
 */
public class UpdateStatusTask extends Task {

    public UpdateStatusTask(String name, Priority priority) {
        super(name, priority);
    }
}
