/*
 * Wizard step for picon settings: whether picons are shown and downloaded, and the FTP server,
 * port, user, password and picon directory used when the receiver option is on. onViewReady fills
 * the fields from profile preferences and enables the server fields only while that option is
 * checked. allowsBack saves the entries, then either runs the activity's setup task at once or
 * first runs ConnectionCheckTask in the background. That task runs the setup task only if the
 * receiver check passes and the picon directory can be entered over FTP. allowsSwipe moves back
 * one or two slides depending on the check_dataupdate preference.
 */
package f.a.a.g3.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;

import org.apache.commons.net.ftp.FTP;
import java.io.IOException;

public class PiconsStep extends BaseFragment {

    /**
     * Set in onViewReady and used by allowsBack and setServerFieldsEnabled. It is static, so it
     * refers to the latest view.
     */
    public static View rootView;

    /**
     * Always returns false. The follow-up work is runSetupTask, which is called here directly or
     * later from ConnectionCheckTask after a successful check.
     */
    @Override
    public boolean allowsBack() {

        EditText ftpServer, ftpPassword, ftpPort, ftpUser, ftpPiconDir;

        ftpServer = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        ftpPassword = (EditText) rootView.findViewById(R.id.editTextWizardPassword);
        ftpPort = (EditText) rootView.findViewById(R.id.editTextWizardPort);
        ftpUser = (EditText) rootView.findViewById(R.id.editTextWizardUser);
        ftpPiconDir = (EditText) rootView.findViewById(R.id.editTextWizardPiconDir);

        CheckBox checkbox_showPicons = (CheckBox) rootView.findViewById(R.id.checkBoxWizardShowPicons);
        CheckBox checkbox_downloadPicons = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDownloadPicons);
        CheckBox checkbox_useReceiver = (CheckBox) rootView.findViewById(R.id.checkBoxWizardLocalPicons);

        // With picons off, FTP is marked disabled only if the backup preferences do not yet record
        // a completed setup; otherwise ftp_disabled keeps its value. ProfilePreferences.initialize
        // runs before the static backupPrefs field is read.
        if (!checkbox_showPicons.isChecked()) {
            ProfilePreferences.initialize(getWizardActivity());
            boolean initialSetupCompleted = ProfilePreferences.backupPrefs.getBoolean("setup_complete", false);
            if (!initialSetupCompleted) {
                ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("ftp_disabled", true);
            }

            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_usepicons", false);
            ((WizardActivityMaterial) getWizardActivity()).runSetupTask();

        } else {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_usepicons", true);
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("download_picons", checkbox_downloadPicons.isChecked());
            // Host, port and user are trimmed, while the password and picon directory are saved as
            // typed. They are stored before the check starts because ConnectionCheckTask reads the
            // picon directory back from preferences.
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_host_ftp", ftpServer.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_portftp", ftpPort.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_user_ftp", ftpUser.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_password_ftp", ftpPassword.getText().toString());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_picon_dir", ftpPiconDir.getText().toString());

            if (checkbox_useReceiver.isChecked()) {
                ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("ftp_disabled", false);
                ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("use_receiver", true);

                try {
                    // The progress dialog is passed to the task, which dismisses it when done. Any
                    // exception while showing it or starting the task is ignored, and in that case
                    // this method runs no setup task.
                    ProgressDialog progress = AppSettings.getInstanceWithContext(getWizardActivity()).showProgressDialog(R.string.please_wait, R.string.check_connection, getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    new ConnectionCheckTask(this, progress).execute();
                } catch (Exception ignored) {
                }

            } else {
                // Without the receiver option no connection check is made and setup runs directly.
                ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("use_receiver", false);
                ((WizardActivityMaterial) getWizardActivity()).runSetupTask();
            }
        }

        return false;
    }

    /**
     * Returns false in every case after moving the wizard back. With check_dataupdate on (default
     * true), the previous slide is shown. Otherwise the pager jumps two slides back and right
     * swipes are turned off; for example, slideIndex 3 becomes 1, and 1 becomes -1, which is
     * clamped to 0. If the pager view is not found, nothing moves.
     */
    @Override
    public boolean allowsSwipe() {
        boolean hasDataUpdate = ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("check_dataupdate"), true);
        if (hasDataUpdate) {
            getWizardActivityOrNew().showPreviousSlide();
        } else {
            final FadeableViewPager fadeableViewPager = (FadeableViewPager) getWizardActivityOrNew().findViewById(R.id.mi_pager);

            if (fadeableViewPager != null) {
                WizardActivityMaterial.slideIndex -= 2;

                if (WizardActivityMaterial.slideIndex < 0)
                    WizardActivityMaterial.slideIndex = 0;

                fadeableViewPager.setCurrentItem(WizardActivityMaterial.slideIndex);

                fadeableViewPager.setSwipeRightEnabled(false);
            }
        }

        return false;
    }

    /**
     * Enables or disables all five server text fields together. It is called from the receiver
     * checkbox listener and once in onViewReady to match the restored state.
     */
    public final void setServerFieldsEnabled(boolean enabled) {
        EditText ftpServer, ftpPassword, ftpPort, ftpUser, ftpPiconDir;

        ftpServer = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        ftpPort = (EditText) rootView.findViewById(R.id.editTextWizardPort);
        ftpUser = (EditText) rootView.findViewById(R.id.editTextWizardUser);
        ftpPiconDir = (EditText) rootView.findViewById(R.id.editTextWizardPiconDir);
        ftpPassword = (EditText) rootView.findViewById(R.id.editTextWizardPassword);

        ftpServer.setEnabled(enabled);
        ftpPort.setEnabled(enabled);
        ftpUser.setEnabled(enabled);
        ftpPassword.setEnabled(enabled);
        ftpPiconDir.setEnabled(enabled);
    }

    @Override
    public void onViewReady(View rootView) {
        PiconsStep.rootView = rootView;
        Enigma2Client.getInstance().resources = getResourcesSafe();
        final EditText ftpServer = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        final EditText ftpPassword = (EditText) rootView.findViewById(R.id.editTextWizardPassword);

        ftpServer.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", "")));

        ftpPassword.requestFocus();

        PiconsStep.rootView = rootView;

        int screenWidth = getDisplayWidth();

        final EditText ftpPort, ftpUser, ftpPiconDir;

        ftpPort = (EditText) rootView.findViewById(R.id.editTextWizardPort);
        ftpUser = (EditText) rootView.findViewById(R.id.editTextWizardUser);
        ftpPiconDir = (EditText) rootView.findViewById(R.id.editTextWizardPiconDir);

        CheckBox checkbox_showPicons = (CheckBox) rootView.findViewById(R.id.checkBoxWizardShowPicons);
        CheckBox checkbox_downloadPicons = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDownloadPicons);
        final CheckBox checkbox_useReceiver = (CheckBox) rootView.findViewById(R.id.checkBoxWizardLocalPicons);

        // The server field gets 70% and the password field 50% of the display width; for example,
        // 1080 px gives 756 and 540, with intValue truncating any fraction.
        ViewGroup.LayoutParams params = ftpServer.getLayoutParams();
        params.width = Double.valueOf(screenWidth * 0.7).intValue();

        ViewGroup.LayoutParams paramsUser = ftpPassword.getLayoutParams();
        paramsUser.width = Double.valueOf(screenWidth * 0.5).intValue();


        // The listener is attached before the saved state is applied, and setServerFieldsEnabled
        // is still called explicitly afterwards, because setChecked fires the listener only when
        // the state actually changes.
        checkbox_useReceiver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                setServerFieldsEnabled(checked);
            }
        });

        checkbox_showPicons.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("check_usepicons"), true));
        checkbox_downloadPicons.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("download_picons"), true));

        checkbox_useReceiver.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("use_receiver"), false));
        setServerFieldsEnabled(checkbox_useReceiver.isChecked());

        // Defaults when nothing is saved: host and password fall back to the internal host and
        // password preferences, then to empty; the port is 21, the user root, and the picon
        // directory the fixed path shown.
        ftpServer.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", "")));
        ftpPort.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_portftp", "21"));
        ftpUser.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_ftp", "root"));
        ftpPassword.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_internal", "")));
        ftpPiconDir.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_picon_dir", "/usr/share/enigma2/picon"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizard_07_picons;
    }

    // Checks the receiver connection and whether the picon directory can be opened via FTP
    public class ConnectionCheckTask extends AsyncTask<String, Void, Boolean> {
        public final PiconsStep parentActivity;
        public final DialogInterface progressDialog;
        /**
         * Both flags are written in doInBackground and read in onPostExecute; the Boolean result
         * is always null and never used.
         */
        public boolean connected = false;
        public boolean piconDirWritable = false;

        public ConnectionCheckTask(PiconsStep activity, DialogInterface dialog) {
            parentActivity = activity;
            progressDialog = dialog;
        }

        /**
         * Runs off the UI thread. It first runs the receiver check, then opens an FTP connection
         * and changes into the saved picon directory. A null connection or an IOException leaves
         * piconDirWritable false, so the directory counts as unusable.
         */
        @Override
        public Boolean doInBackground(String... args) {
            connected = Enigma2Client.getInstance().checkRecordingDirs();

            String dir = ProfilePreferences.getInstance().getStringPref("edittext_picon_dir", "");

            FTP ftp = Enigma2Client.getInstance().openFtpConnection(true);

            boolean pathIsDir = false;
            try {
                // The cwd reply code is judged with isHttpSuccess; success means the directory
                // could be entered.
                if (ftp != null)
                    pathIsDir = Enigma2Client.getInstance().isHttpSuccess(ftp.cwd(dir));
            } catch (IOException ignored) {
            }

            piconDirWritable = pathIsDir;

            return null;
        }

        /**
         * Runs on the UI thread with three outcomes. If both checks pass, the setup task runs. If
         * the receiver is connected but the directory failed, the no-picons dialog is shown. If it
         * is not connected, a connection error is shown. Neither error case runs the setup task.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                // A failure to dismiss the dialog is ignored, so the result is still handled.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            } catch (Exception ignored) {
            }

            if (!connected || !piconDirWritable) {

                if (connected) {
                    Activity activity = parentActivity.getWizardActivity();
                    AppSettings.getInstanceWithContext(parentActivity.getWizardActivity());
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity,
                            R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder2.setTitle(R.string.no_picons);
                    builder2.setMessage(R.string.no_picons_msg);
                    builder2.setPositiveButton(R.string.close, null);

                    try {
                        builder2.create().show();
                    } catch (Exception ignored) {
                    }

                } else {
                    Activity activity = parentActivity.getWizardActivity();
                    AppSettings.getInstanceWithContext(parentActivity.getWizardActivity());
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity,
                            R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder2.setTitle(R.string.connection_error);
                    String lastMessage = Enigma2Client.getInstance().lastMessage;
                    // A last message containing "timed out", in any letter case, gets the fixed
                    // FTP setup message; any other failure shows the generic check error followed
                    // by the raw last message.
                    if (lastMessage != null && lastMessage.toLowerCase().contains("timed out"))
                        builder2.setMessage(R.string.ftp_setup_error);
                    else
                        builder2.setMessage(parentActivity.getWizardActivity().getString(R.string.check_error) + " " + Enigma2Client.getInstance().lastMessage);
                    builder2.setPositiveButton(R.string.close, null);
                    Dialog dialog = builder2.create();

                    try {
                        dialog.show();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                ((WizardActivityMaterial) parentActivity.getWizardActivity()).runSetupTask();
            }
        }
    }
}
