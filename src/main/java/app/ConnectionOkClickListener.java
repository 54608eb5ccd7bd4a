/*
 * Closes the dialog that reports a successful connection check when OK is tapped. The click acts
 * only on the dialog passed to onClick.
 */
package app;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.SettingsActivity;

/**
 * OK button of the dialog that reports a successful connection check: closes the dialog.
 */
public final class ConnectionOkClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ConnectionOkClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dismissed dialog is the one passed in, so the listener needs no reference of its own
        // to the dialog.
        dialog.dismiss();
    }
}
