/*
 * Wraps a DreamFragment reference, fixed at construction and returned by getProvider, in a task
 * with no extra behavior.
 */
package app.task;

import app.dialog.DreamFragment;

public class ProviderAction extends Task {
    public final DreamFragment provider;

    public ProviderAction(String name, Priority priority, DreamFragment provider) {
        super(name, priority);
        this.provider = provider;
    }

    public DreamFragment getProvider() {
        return provider;
    }
}
