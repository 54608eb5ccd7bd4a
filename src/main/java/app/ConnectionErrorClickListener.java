/*
 * Closes the dialog that reports a failed connection check when its OK button is tapped. The click
 * acts only on the dialog it is given; the activity passed to the constructor is not read during
 * the click.
 */
package app;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.SettingsActivity;

/**
 * OK button of the dialog that reports a failed connection check: closes the dialog, so the
 * connection settings can be corrected on the same screen.
 */
public final class ConnectionErrorClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ConnectionErrorClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog argument is dismissed, so one listener instance works for whichever dialog it
        // was attached to.
        dialog.dismiss();
    }
}
