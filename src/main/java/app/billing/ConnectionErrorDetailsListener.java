/*
 * A dialog button listener that opens a second dialog showing the stored error details. It builds
 * an AlertDialog from the switcher's context with the theme AppSettings gives for that context.
 * The profileActive flag is kept with the details and is not read while the dialog is shown.
 */
package app.billing;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

/**
 * The "details" button of the connection error dialog: shows the error text. profileActive tells
 * whether the active profile answered.
 */
public class ConnectionErrorDetailsListener implements DialogInterface.OnClickListener {
    public final ProfileSwitcher switcher;
    public final String details;
    public final boolean profileActive;

    public ConnectionErrorDetailsListener(ProfileSwitcher switcher, String details, boolean profileActive) {
        this.switcher = switcher;
        this.details = details;
        this.profileActive = profileActive;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The builder uses the switcher's context and the dialog theme AppSettings returns for
        // that context.
        AlertDialog.Builder builder = new AlertDialog.Builder(switcher.context, AppSettings.getInstanceWithContext(switcher.context).getAlertDialogTheme());
        builder.setTitle(R.string.details);
        builder.setMessage(details);
        // A null listener on the positive button means the button only closes the details dialog.
        builder.setPositiveButton(R.string.close, null);
        // Any exception from show is caught and ignored, so tapping details never crashes the
        // caller.
        try {
            builder.create().show();
        } catch (Exception ignored) {
        }
    }
}
