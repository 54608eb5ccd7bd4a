/*
 * A Task subclass adding no state, so its type, name and priority are all it carries.
 */
package app.task;

/**
 * Downloads a file from a server, not from the receiver.
 */
public class ServerDownloadTask extends Task {

    public ServerDownloadTask(String name, Priority priority) {
        super(name, priority);
    }
}
