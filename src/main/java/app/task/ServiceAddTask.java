/*
 * A Task carrying two final reference strings, a bouquet and a service, set at construction. The
 * constructor takes bouquetRef before serviceRef, and since both are strings, swapped arguments
 * compile without complaint.
 */
package app.task;

/**
 * Adds a service to a bouquet on the receiver.
 */
public class ServiceAddTask extends Task {

    public final String bouquetRef;
    public final String serviceRef;

    public ServiceAddTask(String name, Priority priority, String bouquetRef, String serviceRef) {
        super(name, priority);
        this.bouquetRef = bouquetRef;
        this.serviceRef = serviceRef;
    }

    public String getBouquetRef() {
        return bouquetRef;
    }

    public String getServiceRef() {
        return serviceRef;
    }
}
