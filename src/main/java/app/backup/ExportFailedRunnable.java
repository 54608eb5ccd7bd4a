/*
 * Shows a themed dialog telling the user that an export failed, with the permission message as its
 * text. The dialog is attached to the given activity, but its theme comes from the settings
 * obtained through the wizard activity's static instance.
 */
package app.backup;

import android.app.Activity;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

public class ExportFailedRunnable implements Runnable {

    public final Activity activity;

    public ExportFailedRunnable(BackupManager backupManager, Activity activity) {
        this.activity = activity;
    }

	@Override
	public void run() {
		// If building or showing the dialog throws, the exception is dropped and run ends without
		// showing anything.
		try {
                    AppSettings.getInstanceWithContext(activity).showThemedDialog(R.string.export_failed_title,
                            R.string.export_permission_msg, activity, AppSettings.getInstanceWithContext(WizardActivityMaterial.instance).getAlertDialogTheme());
		} catch (Exception e) {
		}
	}
}
