/*
 * Opens a please-wait progress dialog announcing that an export started. It stores the dialog in
 * the given BackupManager's progressDialog field, where any code holding that manager can reach
 * it.
 */
package app.backup;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

public class ExportStartedRunnable implements Runnable {

    public final Activity activity;
    public final BackupManager progressDialog;

    public ExportStartedRunnable(BackupManager progressDialog, Activity activity) {
        this.progressDialog = progressDialog;
        this.activity = activity;
    }

	@Override
	public void run() {
            // Each run replaces any dialog reference the manager already held.
            progressDialog.progressDialog = AppSettings.getInstanceWithContext(activity).showProgressDialog(R.string.please_wait,
                    R.string.export_started, activity);
	}
}
