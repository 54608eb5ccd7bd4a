/*
 * Immutable value object: seven final fields set once by the constructor. There are no getters, so
 * readers use the fields directly.
 */
package app.widget.prime;

/**
 * One row of the prime-time widget: an EPG event with the texts the row shows and the service
 * reference and ISO start time that a tap hands to the main screen.
 */
public class EventItem {
    public final int id;
    public final String title;
    public final String description;
    public final String serviceRef;
    /**
     * eventDate and start are both strings, and the constructor takes them with serviceName
     * between them, so argument order matters. Nothing here parses or checks them.
     */
    public final String eventDate;
    public final String serviceName;
    public final String start;

    public EventItem(int id, String title, String description, String serviceRef, String eventDate, String serviceName, String start) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.serviceRef = serviceRef;
        this.eventDate = eventDate;
        this.serviceName = serviceName;
        this.start = start;
    }
}
