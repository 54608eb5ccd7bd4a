/*
 * Restarts the app when the successful-import dialog is dismissed, using the activity of the
 * owning backup and restore fragment.
 */
package app.dialog;

import android.content.DialogInterface;

import app.enigma2.AppSettings;

public class ImportDismissListener implements DialogInterface.OnDismissListener {
    public final BackupRestoreDialogFragment owner;

    public ImportDismissListener(BackupRestoreDialogFragment backupRestoreDialogFragment) {
        this.owner = backupRestoreDialogFragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AppSettings.getInstanceWithContext(owner.activity).restartApp(owner.activity);
    }
}
