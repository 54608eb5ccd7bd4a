/*
 * Runnable that shows a property change event's new value as a toast on
 * DreamFragment.mainActivity.
 */
package app.bouquet;

import android.widget.Toast;

import java.beans.PropertyChangeEvent;

import app.dialog.DreamFragment;

public final class ToastRunnable implements Runnable {
    public final PropertyChangeEvent event;

    @Override
    public final void run() {
        PropertyChangeEvent propertyChangeEvent = this.event;
        try {
            // Duration 1 is Toast.LENGTH_LONG; a non-String value throws inside the try, and
            // nothing is shown.
            Toast.makeText(DreamFragment.mainActivity, (String) propertyChangeEvent.getNewValue(), 1).show();
        } catch (Exception e) {
        }
    }

    public ToastRunnable(PropertyChangeEvent propertyChangeEvent) {
        this.event = propertyChangeEvent;
    }
}
