/*
 * Reports the outcome of an automatic timer list refresh. On success it fires two property-change
 * events through the shared AppSettings instance. On failure it shows an error dialog with the
 * task's message appended, but only when failed is set.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class AutoTimerRefreshAction extends Task {

    /**
     * Set only by the three-argument constructor; the two-argument one leaves it false, so a
     * failed run from that path shows nothing.
     */
    public boolean failed;

    public AutoTimerRefreshAction(String name, Priority priority) {
        super(name, priority);
    }

    public AutoTimerRefreshAction(String name, Priority priority, boolean failed) {
        super(name, priority);
        this.failed = failed;
    }

    @Override
    public void execute(final Activity activity) {
        if (this.successful) {
            // Both events carry the "AutoTimer" tag, and the finish event goes out before the
            // data-available one.
            AppSettings.getInstanceWithContext(activity).firePropertyChange("DATA_UPDATE_FINISH_OTHER", "AutoTimer");
            AppSettings.getInstanceWithContext(activity).firePropertyChange("AUTOTIMER_DATA_AVAILABLE", "AutoTimer");
        } else {
            if (failed) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                builder.setTitle(R.string.autotimer_refresh_failed_title);
                builder.setMessage(activity.getString(R.string.autotimer_refresh_failed_msg) + "\n" + this.message);
                builder.setPositiveButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                Dialog dialog = builder.create();
                // Any exception from show() is swallowed, so the failure report never propagates
                // out of execute.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    }
}
