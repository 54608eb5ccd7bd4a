/*
 * Pairs a service reference with a title and an optional repeat count.
 */
package app.data;

public class Reminder {
    public String title;
    public String serviceRef;
    /**
     * Stays -1 unless the five-argument constructor sets it from live.
     */
    public int repeatCount = -1;
    public Reminder(String serviceRef, String title) {
        this.serviceRef = serviceRef;
        this.title = title;
    }
    public Reminder(String serviceRef, String title, int position, int live, int id) {
        this.serviceRef = serviceRef;
        this.title = title;
        this.repeatCount = live;
    }
}
