/*
 * A Task carrying a service reference string, final and set once. No format check is made on it
 * here.
 */
package app.task;

/**
 * Switches the receiver to a service reference.
 */
public class PlayServiceTask extends Task {

    public final String serviceRef;

    public PlayServiceTask(String name, Priority priority, String serviceRef) {
        super(name, priority);
        this.serviceRef = serviceRef;
    }

    public String getServiceRef() {
        return serviceRef;
    }
}
