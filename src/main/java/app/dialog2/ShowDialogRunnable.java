/*
 * Creates and shows the stored builder's dialog when run, so that showing can be posted to the UI
 * thread.
 */
package app.dialog2;

import androidx.appcompat.app.AlertDialog;

public class ShowDialogRunnable implements Runnable {
    public final AlertDialog.Builder builder;

    /**
     * Only the builder is kept; the dialog argument is ignored.
     */
    public ShowDialogRunnable(UpdateRecordingPathsDialog updateRecordingPathsDialog, AlertDialog.Builder builder1) {
        builder = builder1;
    }

    @Override
    public void run() {
        builder.create().show();
    }
}
