/*
 * Click handler that does nothing and keeps no reference to the activity passed in, so the
 * dialog's own dismissal is the only effect.
 */
package app.billing;

import android.content.DialogInterface;

/**
 * Listener that performs no action.
 */
public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(MainActivity activity) {
        // Unused
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Do nothing
    }
}
