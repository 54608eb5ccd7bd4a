/*
 * A Task subclass with no fields beyond its name and priority.
 */
package app.task;

/**
 * Hands a stream download to the download service.
 */
public class StreamDownloadTask extends Task {

    public StreamDownloadTask(String name, Priority priority) {
        super(name, priority);
    }
}
