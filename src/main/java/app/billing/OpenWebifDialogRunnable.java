/*
 * Shows a hint dialog about autotimers that has a single close button, passing no listener for
 * that button.
 */
package app.billing;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import app.util.MessageUtils;
import de.zenrotec.tvh.player.R;

/**
 * Shows the autotimer OpenWebif hint dialog
 */
public final class OpenWebifDialogRunnable implements Runnable {
    public final MainActivity activity;

    public OpenWebifDialogRunnable(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        Dialog dialog = MessageUtils.buildConfirmDialog(
                new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme()),
                R.string.autotimer_openwebif_title, R.string.autotimer_openwebif_msg, R.string.close, null);
        // Any exception from show, for instance when the activity's window is already gone, is
        // swallowed, so the hint is simply not displayed.
        try {
            dialog.show();
        } catch (Exception e) {
            // nothing
        }
    }
}
