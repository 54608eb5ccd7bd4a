/*
 * Collects FTP host, port, user and password and tests the connection before the wizard activity
 * is finished. onViewReady stores the root view in the static field, fills the fields from saved
 * FTP values or internal-server fallbacks, and ties the use-FTP checkbox to the fields' enabled
 * state. allowsBack either records FTP as disabled and finishes at once, or saves the fields and
 * starts FtpCheckTask behind a progress dialog. The task finishes the activity on success or shows
 * an error dialog.
 */
package app.wizard.steps;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;
import de.zenrotec.tvh.player.R;

/**
 * Wizard step 03: FTP credentials and server connection test.
 */
public class FtpWizardStep extends BaseFragment {

    /**
     * Set in onViewReady and read by allowsBack and setFieldsEnabled, which both need onViewReady
     * to have run first because they look views up through it.
     */
    public static View view;

    /**
     * On step exit. Saves the FTP settings and tests the FTP connection; on failure a
     * warning dialog is shown and the wizard is not dismissed.
     */
    @Override
    public boolean allowsBack() {
        final EditText et_host = view.findViewById(R.id.editTextWizardServer);
        final EditText et_password = view.findViewById(R.id.editTextWizardPassword);
        final EditText et_port = view.findViewById(R.id.editTextWizardPort);
        final EditText et_user = view.findViewById(R.id.editTextWizardUser);
        CheckBox cb_check_ftp = view.findViewById(R.id.checkBoxUseFTP);

        // With FTP unchecked nothing else is saved or tested; autoZap is turned off and the
        // activity finishes directly.
        if (!cb_check_ftp.isChecked()) {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("ftp_disabled", true);
            AppSettings.autoZap = false;
            getWizardActivityOrNew().finish();
        } else {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("ftp_disabled", false);
            // Host, port and user are trimmed; the password is saved as typed, so leading or
            // trailing spaces stay part of it.
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_host_ftp", et_host.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_portftp", et_port.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_user_ftp", et_user.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_password_ftp", et_password.getText().toString());

            // If showing the dialog throws, the exception is swallowed and the task never starts,
            // leaving the user on this step.
            try {
                ProgressDialog pd = ProgressDialog.show(getWizardActivity(), getWizardActivity().getString(R.string.please_wait), getWizardActivity().getString(R.string.check_connection));
                new FtpCheckTask(this, pd).execute();
            } catch (Exception e) {
            }
        }
        // Always false; the outcome comes from finish() calls here or in the task rather than from
        // the return value.
        return false;
    }

    /**
     * On step enter prefills the FTP fields from preferences, falling back to the
     * internal server values when the FTP values are missing, and wires the checkbox
     * state to the enabled state of the fields.
     */
    @Override
    public void onViewReady(View view) {
        Enigma2Client.getInstance().resources = getResourcesSafe();

        final EditText et_host = view.findViewById(R.id.editTextWizardServer);
        et_host.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", "")));
        final EditText et_password = (EditText) view.findViewById(R.id.editTextWizardPassword);
        et_password.requestFocus();

        // Stored before the checkbox listener is attached, since setFieldsEnabled looks fields up
        // through this static field.
        FtpWizardStep.view = view;

        int width = getDisplayWidth();

        final EditText et_port = (EditText) view.findViewById(R.id.editTextWizardPort);
        final EditText et_user = (EditText) view.findViewById(R.id.editTextWizardUser);

        CheckBox cb_check_ftp = (CheckBox) view.findViewById(R.id.checkBoxUseFTP);

        // Widths are fractions of the display width, truncated to int; a 1080-pixel display gives
        // 756 for the host and 540 for the password.
        et_host.getLayoutParams().width = Double.valueOf(width * 0.7).intValue();
        et_password.getLayoutParams().width = Double.valueOf(width * 0.5).intValue();

        cb_check_ftp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                setFieldsEnabled(checked);
            }
        });

        ProfilePreferences ftpPrefs = ProfilePreferences.initialize(getWizardActivity());
        String ftpDisabledKey = ftpPrefs.resolveKey("ftp_disabled");
        // Checked unless ftp_disabled was saved as true; the listener already fires on a state
        // change, and the next call covers the case where setChecked changes nothing.
        cb_check_ftp.setChecked(!ftpPrefs.getPrefs().getBoolean(ftpDisabledKey, false));
        setFieldsEnabled(cb_check_ftp.isChecked());

        // Try to load from FTP settings, if not found, try the internal values
        et_host.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", "")));
        // Port falls back to 21 and user to root when no FTP values are saved; the password falls
        // back to the internal server password.
        et_port.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_portftp", "21"));
        et_user.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_ftp", "root"));
        et_password.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_internal", "")));
    }

    /**
     * Enables or disables the host, port, user and password fields as a group.
     */
    public final void setFieldsEnabled(boolean enabled) {
        // Views come from the static root view, so this works alike from the checkbox listener and
        // from onViewReady.
        EditText et_host = view.findViewById(R.id.editTextWizardServer);
        EditText et_port = view.findViewById(R.id.editTextWizardPort);
        EditText et_user = view.findViewById(R.id.editTextWizardUser);
        EditText et_password = view.findViewById(R.id.editTextWizardPassword);

        et_host.setEnabled(enabled);
        et_port.setEnabled(enabled);
        et_user.setEnabled(enabled);
        et_password.setEnabled(enabled);
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizardplayer_03_ftp;
    }

    /**
     * Carries its step in owner and the progress dialog in dia; the outcome travels in connected
     * rather than in the Boolean result.
     */
    public class FtpCheckTask extends AsyncTask<String, Void, Boolean> {

        public final FtpWizardStep owner;
        public final DialogInterface dia;
        public boolean connected = false;

        /**
         * AsyncTask for checking the FTP server connection.
         */
        public FtpCheckTask(FtpWizardStep owner, DialogInterface dia) {
            this.owner = owner;
            this.dia = dia;
        }

        /**
         * Verify the FTP connection
         */
        @Override
        public Boolean doInBackground(final String... params) {
            // checkRecordingDirs serves as the connection test; null is returned, so onPostExecute
            // reads connected and ignores its argument.
            connected = Enigma2Client.getInstance().checkRecordingDirs();
            return null;
        }

        /**
         * Present the result.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Dismissal errors are ignored so the outcome is still shown.
                if (dia != null)
                    dia.dismiss();
            } catch (Exception e) {
            }

            // On success autoZap is turned off and the wizard activity finishes, the same end as
            // the FTP-disabled path.
            if (connected) {
                AppSettings.autoZap = false;
                owner.getWizardActivityOrNew().finish();
            } else {
                Activity activity = owner.getWizardActivity();
                AppSettings.getInstanceWithContext(owner.getWizardActivity());
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builder.setTitle(R.string.connection_error);

                String lastMessage = Enigma2Client.getInstance().lastMessage;
                // The match ignores case: a lastMessage such as "Connection Timed Out" yields
                // ftp_setup_error, anything else is appended to check_error, and a null
                // lastMessage appears as the text null.
                if (lastMessage != null && lastMessage.toLowerCase().contains("timed out"))
                    builder.setMessage(R.string.ftp_setup_error);
                else
                    builder.setMessage(owner.getWizardActivity().getString(R.string.check_error) + " " + Enigma2Client.getInstance().lastMessage);
                // Close has no listener, so it only dismisses the dialog and the user stays on the
                // step.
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
