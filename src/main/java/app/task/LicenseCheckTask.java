/*
 * A Task holding one final boolean fixed at construction. Nothing here computes it, so it reflects
 * only what the creator passed.
 */
package app.task;

/**
 * Checks the licence with the licence server; paid is what the app reports about its purchase.
 */
public class LicenseCheckTask extends Task {

    public final boolean paid;

    public LicenseCheckTask(String name, Priority priority, boolean paid) {
        super(name, priority);
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }
}
