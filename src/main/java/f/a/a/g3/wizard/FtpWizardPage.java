/*
 * Wizard page for the optional FTP connection: a checkbox turns FTP use on, and four fields hold
 * host, port, user and password. onViewReady fills the fields from ProfilePreferences, falling
 * back to the internal host and password, and keeps the view in the static rootView that
 * allowsBack reads. allowsBack cleans up the host, saves everything and, when FTP is on, runs
 * FtpCheckTask in the background behind a progress dialog. The task shows the next slide on
 * success, or an error dialog whose Details button opens FtpDetailsListener.
 */
package f.a.a.g3.wizard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class FtpWizardPage extends BaseFragment implements PropertyChangeListener {
    /**
     * Static view of the last page created, shared by all instances; allowsBack needs onViewReady
     * to have run first.
     */
    public static View rootView;

    /**
     * Always returns false; the slide changes only through showNextSlide, either here or in
     * FtpCheckTask.
     */
    @Override
    public boolean allowsBack() {
        EditText editTextWizardServer = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        EditText editTextWizardPassword = (EditText) rootView.findViewById(R.id.editTextWizardPassword);
        EditText editTextWizardPort = (EditText) rootView.findViewById(R.id.editTextWizardPort);
        EditText editTextWizardUser = (EditText) rootView.findViewById(R.id.editTextWizardUser);
        CheckBox checkBoxWizardUseFTP = (CheckBox) rootView.findViewById(R.id.checkBoxWizardUseFTP);

        // There are three cases. In profile mode with FTP off, ftp_disabled is set and the page
        // moves on. With FTP on, the settings are saved and checked before moving on. Otherwise
        // FTP is off outside profile mode, which also saves ftp_disabled as true and moves on.
        if (this.getWizardActivityOrNew().isProfileMode() && !checkBoxWizardUseFTP.isChecked()) {
            ProfilePreferences.initialize(this.getWizardActivity()).setBooleanPref("ftp_disabled", true);
            this.getWizardActivityOrNew().showNextSlide();
        } else if (checkBoxWizardUseFTP.isChecked()) {
            if ((editTextWizardServer.getText().toString().contains("http://") || editTextWizardServer.getText().toString().contains("https://") || editTextWizardServer.getText().toString().contains("ftp://"))) {
                editTextWizardServer.setText(editTextWizardServer.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").trim());
            }

            // Strip a port unless the host is a bracketed IPv6 address
            if (!editTextWizardServer.getText().toString().contains("[") || !editTextWizardServer.getText().toString().contains("]")) {
                // Everything from the first colon on is cut, so "box:21" becomes "box"; a host
                // containing both "[" and "]" keeps its colons. A port typed into the host field
                // is not copied to the port field.
                if (editTextWizardServer.getText().toString().contains(":")) {
                    editTextWizardServer.setText(editTextWizardServer.getText().toString().substring(0, editTextWizardServer.getText().toString().indexOf(":")));
                }
            }

            // Inside this branch the checkbox is checked, so this always stores false.
            ProfilePreferences.initialize(this.getWizardActivity()).setBooleanPref("ftp_disabled", !checkBoxWizardUseFTP.isChecked());

            // Host and port are stored with all spaces removed, the user is only trimmed, and the
            // password is stored exactly as typed.
            ProfilePreferences.initialize(this.getWizardActivity()).setStringPref("edittext_host_ftp", editTextWizardServer.getText().toString().replace(" ", "").trim());
            ProfilePreferences.initialize(this.getWizardActivity()).setStringPref("edittext_portftp", editTextWizardPort.getText().toString().replace(" ", "").trim());
            ProfilePreferences.initialize(this.getWizardActivity()).setStringPref("edittext_user_ftp", editTextWizardUser.getText().toString().trim());
            ProfilePreferences.initialize(this.getWizardActivity()).setStringPref("edittext_password_ftp", editTextWizardPassword.getText().toString());

            this.getWizardActivity();
            // The progress dialog is handed to the task, which dismisses it when the check ends.
            ProgressDialog progressDialog = AppSettings.getInstanceWithContext(this.getWizardActivity()).showProgressDialog(R.string.please_wait, R.string.check_connection, this.getWizardActivity());

            new FtpCheckTask(this, progressDialog).execute(new String[0]);
        } else {
            ProfilePreferences.initialize(this.getWizardActivity()).setBooleanPref("ftp_disabled", !checkBoxWizardUseFTP.isChecked());
            this.getWizardActivityOrNew().showNextSlide();
        }

        return false;
    }

    @Override
    public void onViewReady(View view) {
        rootView = view;

        AppSettings.getInstanceWithContext(this.getWizardActivity()).addPropertyListener(this);
        Enigma2Client.getInstance().resources = this.getResourcesSafe();

        int dWidth = this.getDisplayWidth();

        final EditText editTextWizardServer = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        final EditText editTextWizardPassword = (EditText) rootView.findViewById(R.id.editTextWizardPassword);
        final EditText editTextWizardPort = (EditText) rootView.findViewById(R.id.editTextWizardPort);
        final EditText editTextWizardUser = (EditText) rootView.findViewById(R.id.editTextWizardUser);
        final CheckBox checkBoxWizardUseFTP = (CheckBox) rootView.findViewById(R.id.checkBoxWizardUseFTP);

        // The host field takes 70% and the password field 50% of the display width: on a
        // 1080-pixel display, that is 756 and 540 pixels.
        editTextWizardServer.getLayoutParams().width = Double.valueOf(dWidth * 0.7).intValue();
        editTextWizardPassword.getLayoutParams().width = Double.valueOf(dWidth * 0.5).intValue();

        checkBoxWizardUseFTP.setVisibility(View.VISIBLE);
        // Enables the four fields only while FTP use is checked.
        checkBoxWizardUseFTP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    editTextWizardServer.setEnabled(false);
                    editTextWizardPort.setEnabled(false);
                    editTextWizardUser.setEnabled(false);
                    editTextWizardPassword.setEnabled(false);
                } else {
                    editTextWizardServer.setEnabled(true);
                    editTextWizardPort.setEnabled(true);
                    editTextWizardUser.setEnabled(true);
                    editTextWizardPassword.setEnabled(true);
                }
            }
        });

        ProfilePreferences prefs = ProfilePreferences.initialize(this.getWizardActivity());
        String key = prefs.resolveKey("ftp_disabled");
        SharedPreferences value = prefs.getPrefs();
        // ftp_disabled defaults to true, so FTP starts unchecked when nothing is stored.
        checkBoxWizardUseFTP.setChecked(!value.getBoolean(key, true));

        // Set explicitly because setChecked above fires the listener only when the state changes;
        // if the checkbox already had the stored state, the fields would keep their layout state.
        editTextWizardServer.setEnabled(checkBoxWizardUseFTP.isChecked());
        editTextWizardPort.setEnabled(checkBoxWizardUseFTP.isChecked());
        editTextWizardUser.setEnabled(checkBoxWizardUseFTP.isChecked());
        editTextWizardPassword.setEnabled(checkBoxWizardUseFTP.isChecked());

        // A missing FTP host or password falls back to the internal host or password; the port
        // defaults to "21" and the user to "root".
        editTextWizardServer.setText(ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("edittext_host_ftp", ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("edittext_host_internal", "")));
        editTextWizardPort.setText(ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("edittext_portftp", "21"));
        editTextWizardUser.setText(ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("edittext_user_ftp", "root"));
        editTextWizardPassword.setText(ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("edittext_password_ftp", ProfilePreferences.initialize(this.getWizardActivity()).getStringPref("edittext_password_internal", "")));

        TextView textViewDesciption = (TextView) rootView.findViewById(R.id.textViewDesciption);
        // Outside profile mode, or on profile 0, the standard text is shown; other profiles see
        // the external variant.
        if(!this.getWizardActivityOrNew().isProfileMode() || ProfilePreferences.initialize(this.getWizardActivity()).activeProfile == 0)
            textViewDesciption.setText(this.getResourcesSafe().getString(R.string.wizard_ftp));
        else
            textViewDesciption.setText(this.getResourcesSafe().getString(R.string.wizard_ftp_external));

        editTextWizardPassword.requestFocus();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    /**
     * Runs the FTP check off the main thread, then acts on the result back on it; the outcome
     * passes from doInBackground to onPostExecute through the connected field.
     */
    public class FtpCheckTask extends AsyncTask {
        public final DialogInterface progressDialog;
        public boolean connected = false;
        public final FtpWizardPage page;

        public FtpCheckTask(FtpWizardPage page, DialogInterface progressDialog) {
            this.page = page;
            this.progressDialog = progressDialog;

        }

        @Override
        public Object doInBackground(Object[] objects) {
            ProfilePreferences.initialize(FtpWizardPage.this.getWizardActivity());
            // The boolean result decides the outcome; onPostExecute reads the client's lastMessage
            // for the error text.
            this.connected = Enigma2Client.getInstance().checkRecordingDirs();

            return null;
        }

        @Override
        public void onPostExecute(Object result) {

            try {
                // Errors while dismissing are ignored so that the result is still handled.
                if (this.progressDialog != null)
                    this.progressDialog.dismiss();

            } catch (Exception e) {
            }

            if (this.connected) {
                this.page.getWizardActivityOrNew().showNextSlide();
            } else {
                AppSettings.getInstanceWithContext(this.page.getWizardActivity());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.page.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                alertDialogBuilder.setTitle(R.string.connection_error);

                String lastMessage = Enigma2Client.getInstance().lastMessage;
                // A message containing "timed out", in any letter case, gets the dedicated FTP
                // setup text. Any other failure, including a null message, shows the check error
                // followed by the raw message.
                if (lastMessage != null && lastMessage.toLowerCase().contains("timed out")) {
                    alertDialogBuilder.setMessage(R.string.ftp_setup_error);
                } else {
                    alertDialogBuilder.setMessage(this.page.getWizardActivity().getString(R.string.check_error) + " " + Enigma2Client.getInstance().lastMessage);
                }

                alertDialogBuilder.setPositiveButton(R.string.close, null);
                // Details opens FtpDetailsListener's second dialog with the full message and
                // support options.
                alertDialogBuilder.setNegativeButton("Details", new FtpDetailsListener(this.page));

                final AlertDialog dialog = alertDialogBuilder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener registered in onViewReady.
        AppSettings.getInstanceWithContext(this.getWizardActivity()).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizard_03_ftp;
    }
}
