/*
 * Collects picon options (show picons, use receiver, download missing) and then starts the
 * activity's setup through runSetupTask. onViewReady keeps the root view in a static field and
 * restores the three checkboxes from profile preferences. allowsBack reads them through that
 * field, saves them, and either calls runSetupTask directly when picons are off or first runs
 * PiconsCheckTask behind a progress dialog. The task performs no check, so with its default flags
 * it also ends in runSetupTask.
 */
package app.wizard.steps;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

/**
 * Wizard step 02: picons options and server connection pre-check.
 */
public class PiconsWizardStep extends BaseFragment {

    /**
     * Shared between onViewReady, which sets it, and allowsBack, which reads the checkboxes
     * through it.
     */
    public static View view;

    /**
     * On step exit. Saves picon preferences and, if showing picons is enabled, runs the
     * picon check task before finishing setup.
     */
    @Override
    public boolean allowsBack() {
        CheckBox check_usepicons = view.findViewById(R.id.checkBoxWizardShowPicons);
        CheckBox check_use_receiver = view.findViewById(R.id.checkBoxWizardUseServer);
        CheckBox check_download_picons = view.findViewById(R.id.checkBoxWizardDownloadMissing);
        // Both options are saved whether or not picons are shown.
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("download_picons", check_download_picons.isChecked());
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("use_receiver", check_use_receiver.isChecked());

        // With picons off, setup starts immediately with no progress dialog or task.
        if (!check_usepicons.isChecked()) {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_usepicons", false);
            ((WizardActivityMaterial) getWizardActivity()).runSetupTask();
        } else {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_usepicons", true);
            // If showing the dialog throws, the exception is swallowed and the task never starts,
            // so setup does not begin.
            try {
                ProgressDialog pd = ProgressDialog.show(getWizardActivity(), getWizardActivity().getString(R.string.please_wait), getWizardActivity().getString(R.string.check_connection));
                new PiconsCheckTask(this, pd).execute();
            } catch (Exception e) {
            }
        }

        // Always false; the step's effect comes from runSetupTask or the dialogs instead of the
        // return value.
        return false;
    }

    /**
     * On step enter binds the checkboxes and restores the saved picon states.
     */
    @Override
    public void onViewReady(View view) {
        Enigma2Client.getInstance().resources = getResourcesSafe();
        PiconsWizardStep.view = view;

        CheckBox cb_showPicons = view.findViewById(R.id.checkBoxWizardShowPicons);
        CheckBox cb_downloadPicons = view.findViewById(R.id.checkBoxWizardDownloadMissing);
        CheckBox cb_useReceiver = view.findViewById(R.id.checkBoxWizardUseServer);

        ProfilePreferences downloadPrefs = ProfilePreferences.initialize(getWizardActivity());
        String downloadKey = downloadPrefs.resolveKey("download_picons");
        // Defaults when nothing is saved: download missing on, show picons on, use receiver off;
        // each key goes through resolveKey first.
        cb_downloadPicons.setChecked(downloadPrefs.getPrefs().getBoolean(downloadKey, true));
        ProfilePreferences showPrefs = ProfilePreferences.initialize(getWizardActivity());
        String showKey = showPrefs.resolveKey("check_usepicons");
        cb_showPicons.setChecked(showPrefs.getPrefs().getBoolean(showKey, true));
        ProfilePreferences receiverPrefs = ProfilePreferences.initialize(getWizardActivity());
        String receiverKey = receiverPrefs.resolveKey("use_receiver");
        cb_useReceiver.setChecked(receiverPrefs.getPrefs().getBoolean(receiverKey, false));
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizardplayer_02_picons;
    }

    public class PiconsCheckTask extends AsyncTask<String, Void, Boolean> {

        public final PiconsWizardStep owner;
        public final DialogInterface dia;
        /**
         * Both flags start true, and the task made in allowsBack is not stored anywhere, so they
         * stay true and onPostExecute takes the runSetupTask branch.
         */
        public boolean connected = true;
        public boolean piconsFound = true;

        /**
         * AsyncTask for the picon check.
         */
        public PiconsCheckTask(PiconsWizardStep owner, DialogInterface dia) {
            this.owner = owner;
            this.dia = dia;
        }

        /**
         * No check is performed; the flags keep their defaults.
         */
        @Override
        public Boolean doInBackground(final String... params) {
            // Returns null at once; the result argument of onPostExecute is not read.
            return null;
        }

        /**
         * Present the result.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Dismissal errors are ignored so the outcome is still handled.
                if (dia != null)
                    dia.dismiss();
            } catch (Exception e) {
            }

            // Three outcomes: both flags true starts setup, connected without picons shows the
            // no-picons notice, and not connected shows the connection error.
            if (connected && piconsFound) {
                ((WizardActivityMaterial) owner.getWizardActivity()).runSetupTask();
            } else if (connected && !piconsFound) {
                Activity activity = owner.getWizardActivity();
                AppSettings.getInstanceWithContext(owner.getWizardActivity());
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builder.setTitle(R.string.no_picons);
                builder.setMessage(R.string.no_picons_msg);
                builder.setPositiveButton(R.string.close, null);
                // A failure to show the notice is ignored, leaving the user on the step.
                try {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                }
            } else {
                Activity activity = owner.getWizardActivity();
                AppSettings.getInstanceWithContext(owner.getWizardActivity());
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builder.setTitle(R.string.connection_error);

                String lastMessage = Enigma2Client.getInstance().lastMessage;
                // Same message choice as the FTP step: a lastMessage containing "timed out" in any
                // case gives ftp_setup_error, otherwise check_error followed by lastMessage,
                // printed as null when it is null.
                if (lastMessage != null && lastMessage.toLowerCase().contains("timed out"))
                    builder.setMessage(R.string.ftp_setup_error);
                else
                    builder.setMessage(owner.getWizardActivity().getString(R.string.check_error) + " " + Enigma2Client.getInstance().lastMessage);
                // Close only dismisses; no setup runs from this dialog.
                builder.setPositiveButton(R.string.close, null);
                Dialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }

    }
}
