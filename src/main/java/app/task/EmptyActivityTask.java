/*
 * Task with a null name and null priority whose execute does nothing.
 */
package app.task;

import android.app.Activity;

public class EmptyActivityTask extends Task {
    @Override
    public void execute(Activity l) {

    }

    protected EmptyActivityTask() {
        super(null, null);
    }
}
