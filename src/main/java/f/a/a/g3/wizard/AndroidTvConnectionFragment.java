/*
 * Runs a wizard page that checks a list of devices and pushes setup data to them over HTTP. Once
 * the view is ready, clearState starts a DeviceSearchTask, which probes the enabled devices from
 * DeviceSearchFragment.deviceAdapter and fills this page's list. When the user leaves the page,
 * allowsBack checks that every selected device has the app installed. It then stores the device
 * lists in profile preferences and starts one SendSetupTask per device. pendingCount counts those
 * tasks down, and the last one to finish dismisses the wait dialog and finishes the activity.
 */
package f.a.a.g3.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.backup.BackupManager;
import app.data.Preference2;
import app.enigma2.AppSettings;
import app.enigma2.MultipartUploader;
import app.spinner.AppListAdapter;
import app.util.MessageUtils;
import app.ui.base.BaseFragment;

import de.zenrotec.tvh.player.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AndroidTvConnectionFragment extends BaseFragment {

    /**
     * Set in onViewReady; clearState and DeviceSearchTask.onPostExecute both find the progress bar
     * and list inside it, so the view must be ready before a search starts.
     */
    public static View layoutView;
    public ProgressDialog waitDialog;
    /**
     * Set to the device count before any SendSetupTask starts; each task's onPostExecute
     * decrements it, and reaching zero closes the wizard.
     */
    public int pendingCount;
    public ListView deviceList;
    /**
     * Stops a second search from starting. The search loop also reads it and breaks once
     * allowsBack or onPostExecute resets it.
     */
    public boolean searching;
    /**
     * Stays null until a search finds at least one device; allowsBack treats null as "nothing
     * installed".
     */
    public static AppListAdapter deviceAdapter;
    /**
     * Kept so allowsBack can cancel a running search; DeviceSearchTask.onPostExecute sets it back
     * to null.
     */
    public static AsyncTask<String, Void, Boolean> searchTask;

    @Override
    public int getLayoutId() {
        return R.layout.wizard_tv_02_connection;
    }

    @Override
    public void onViewReady(View view) {
        layoutView = view;
        clearState();
    }

    @Override
    public void clearState() {
        // If layoutView is still null, the lookup throws and the catch swallows it, so searching
        // stays false and no search starts.
        if (!this.searching) {
            try {
                final ProgressBar progress = layoutView.findViewById(R.id.progressSearchDevices);
                progress.setVisibility(View.VISIBLE);
                if (!this.searching) {
                    this.searching = true;
                    getWizardActivity();
                    // THREAD_POOL_EXECUTOR lets the search run alongside other AsyncTasks instead
                    // of waiting in the default serial queue; the null argument array is ignored
                    // by doInBackground.
                    searchTask = new DeviceSearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
                }
            } catch (Exception exception) {}
        }
    }

    @Override
    public boolean allowsBack() {
        // The page goes on only when at least one item is selected, at least one is installed, and
        // the two counts match. Example: 2 selected and 2 installed goes on; 2 selected and 1
        // installed shows the dialog.
        if (deviceAdapter == null || deviceAdapter.countSelectedItems() <= 0 || deviceAdapter.countInstalled() <= 0 || deviceAdapter.countSelectedItems() != deviceAdapter.countInstalled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            // The singular title is used only when the list holds exactly one device and it is not
            // installed; the message is the same in both cases.
            if (deviceAdapter != null && deviceAdapter.getCount() == 1 && deviceAdapter.countInstalled() == 0) {
                builder.setTitle(R.string.app_notinstalled_title);
                builder.setMessage(R.string.androidtv_app_notinstalled_msg);
            } else {
                builder.setTitle(R.string.app_notinstalled_many_title);
                builder.setMessage(R.string.androidtv_app_notinstalled_msg);
            }
            builder.setPositiveButton(R.string.close, null);
            Dialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception exception) {}
            // Both paths return false, so the wizard never moves back through this method; on
            // success the activity is finished later by the last SendSetupTask.
            return false;
        }
        this.waitDialog = AppSettings.getInstanceWithContext(getWizardActivity()).showProgressDialog(R.string.please_wait, R.string.export_started, getWizardActivityOrNew());
        // Every listed device gets a task, not just the selected ones, so the count is the adapter
        // size.
        this.pendingCount = deviceAdapter.getCount();

        String devices = "";
        String devices_names = "";

        // Joins device values and types into ";"-separated strings. Example: devices hostA and
        // hostB give "hostA;hostB" for values, with the names joined the same way.
        for (int i = 0; i < deviceAdapter.getCount(); i++) {
            Preference2 device = deviceAdapter.getItem(i);
            if (i > 0) {
                devices = MessageUtils.startBuilderPair(devices, ";").append(device.value).toString();
                devices_names = MessageUtils.startBuilderPair(devices_names, ";").append(device.type).toString();
            } else {
                devices = device.value;
                devices_names = device.type;
            }

            getWizardActivity();
            new SendSetupTask(this, device).execute();
        }

        // DEVICES and DEVICES_INSTALLED both receive the same address list.
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("DEVICES", devices);
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("DEVICES_INSTALLED", devices);
        ProfilePreferences.initialize(getWizardActivity()).setStringPref("DEVICES_INSTALLED_NAMES", devices_names);

        // cancel interrupts the search thread; clearing searching also makes its loop break after
        // the current device.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        this.searching = false;
        return false;
    }

    /**
     * Uploads one device's setup. Every failure is caught and reported inside doInBackground, so
     * onPostExecute always runs and pendingCount always drops.
     */
    public class SendSetupTask extends AsyncTask<String, Void, Boolean> {
        public final Preference2 device;
        public AndroidTvConnectionFragment owner;

        public SendSetupTask(AndroidTvConnectionFragment owner, Preference2 device) {
            this.owner = owner;
            this.device = device;
        }

        @Override
        public Boolean doInBackground(String... args) {
            try {
                AppSettings.log("Sending setup data to " + this.device.value, false, false, false);
                // The value from getUpdateStatusCode is used as the device's HTTP port here and in
                // DeviceSearchTask.
                int port = AppSettings.getInstanceWithContext(getWizardActivity()).getUpdateStatusCode(getWizardActivity());

                String url = "http://" + this.device.value + ":" + port;
                AppSettings.log("Sending setup data to " + url, false, false, false);

                MultipartUploader connection = new MultipartUploader(url);
                connection.connect();

                // Every request carries setup=true, whichever branch below fills in the rest.
                connection.addFormField("setup", "true");

                // In the busy state, the database bouquets are exported to tmp.bkp in the app's
                // files directory, read back, and sent as one file part. Otherwise the connection
                // preferences are sent as separate form fields.
                if (AppSettings.getInstanceWithContext(getWizardActivity()).isBusy()) {
                    String location = getWizardActivity().getFilesDir().getAbsolutePath() + "/tmp.bkp";

                    File locationFile = new File(location);

                    if (locationFile.exists()) {
                        locationFile.delete();
                    }

                    FileOutputStream locationTarget = new FileOutputStream(locationFile, false);
                    BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(locationTarget));

                    try {
                        BackupManager bm = new BackupManager(location);
                        bm.exportDatabaseBouquets(getWizardActivity(), buf);
                    } finally {
                        buf.flush();
                        buf.close();
                        locationTarget.flush();
                        locationTarget.close();
                    }

                    // Read the backup file back into memory for upload
                    int BUFFER = 4096;
                    ByteArrayOutputStream bo = null;
                    try {

                        byte data[] = new byte[BUFFER];

                        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(location));
                        bo = new ByteArrayOutputStream();

                        int count;
                        // Copies the file in chunks of up to 4096 bytes; the loop ends when read
                        // returns -1 at end of file.
                        while ((count = origin.read(data, 0, BUFFER)) > 0) {
                            bo.write(data, 0, count);
                        }

                        origin.close();

                    } catch (Exception e) {
                        bo = null;
                    }

                    try {
                        connection.addFilePart("filename", "settings", bo.toByteArray());
                    } finally {
                        bo.close();
                    }
                } else {
                    // Send the preferences
                    connection.addFormField("edittext_host_internal", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", ""));

                    connection.addFormField("edittext_port_internal", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_internal", ""));
                    // Boolean settings are read under the key that resolveKey returns and sent as
                    // "true" or "false", defaulting to false; string settings default to "".
                    ProfilePreferences httpsPrefs = ProfilePreferences.initialize(getWizardActivity());
                    String httpsKey = httpsPrefs.resolveKey("check_https_internal");
                    connection.addFormField("check_https_internal", Boolean.valueOf(httpsPrefs.getPrefs().getBoolean(httpsKey, false)).toString());
                    ProfilePreferences authPrefs = ProfilePreferences.initialize(getWizardActivity());
                    String authKey = authPrefs.resolveKey("check_useauthentication_internal");
                    connection.addFormField("check_useauthentication_internal", Boolean.valueOf(authPrefs.getPrefs().getBoolean(authKey, false)).toString());
                    connection.addFormField("edittext_user_internal", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_internal", ""));
                    connection.addFormField("edittext_password_internal", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_internal", ""));

                    connection.addFormField("edittext_host_streaming", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_streaming", ""));

                    connection.addFormField("edittext_port_streaming_service", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_streaming_service", ""));

                    connection.addFormField("edittext_port_streaming_movie", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_streaming_movie", ""));

                    ProfilePreferences piconPrefs = ProfilePreferences.initialize(getWizardActivity());
                    String piconKey = piconPrefs.resolveKey("check_usepicons");
                    connection.addFormField("check_usepicons", Boolean.valueOf(piconPrefs.getPrefs().getBoolean(piconKey, false)).toString());

                    connection.addFormField("edittext_picon_dir", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_picon_dir", ""));

                    connection.addFormField("edittext_host_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_ftp", ""));
                    connection.addFormField("edittext_portftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_portftp", ""));
                    connection.addFormField("edittext_user_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_ftp", ""));
                    connection.addFormField("edittext_password_ftp", ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_ftp", ""));
                }

                // All fields and file parts must be added before finishWriting, and readResponse
                // must come after it.
                connection.finishWriting();

                String response = connection.readResponse();
                AppSettings.log("Response: " + response, false, false, false);
            } catch (Exception e) {
                MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("Exception while sending to Android TV "), false, false, false);
            }
            return null;
        }

        @Override
        public void onPostExecute(Boolean response) {
            AndroidTvConnectionFragment androidTvConnectionFragment = this.owner;
            androidTvConnectionFragment.pendingCount--;
            if (androidTvConnectionFragment.waitDialog != null && androidTvConnectionFragment.pendingCount <= 0) {
                try {
                    androidTvConnectionFragment.waitDialog.dismiss();
                    androidTvConnectionFragment.getWizardActivityOrNew().finish();
                } catch (Exception exception) { /* do nothing */ }
            }
        }

    }

    /**
     * Finds no devices on the network by itself; it walks the entries already in
     * DeviceSearchFragment.deviceAdapter and probes them.
     */
    public class DeviceSearchTask extends AsyncTask<String, Void, Boolean> {

        public List<Preference2> foundDevices = new ArrayList<>();
        public AndroidTvConnectionFragment owner;

        public DeviceSearchTask(AndroidTvConnectionFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onPostExecute(Boolean response) {
            AndroidTvConnectionFragment fragment = this.owner;
            List<Preference2> devices = this.foundDevices;
            searchTask = null;
            fragment.searching = false;
            ((ProgressBar) layoutView.findViewById(R.id.progressSearchDevices)).setVisibility(View.GONE);
            if (devices != null && devices.size() > 0) {
                deviceAdapter = new AppListAdapter(fragment.getWizardActivity(), R.layout.listitem_devices_app, devices);
                fragment.deviceList = layoutView.findViewById(R.id.ListViewDevices);
                fragment.deviceList.setAdapter(deviceAdapter);
            }
        }

        @Override
        public Boolean doInBackground(String... strings) {
            if (DeviceSearchFragment.deviceAdapter != null) {
                for (int i = 0; i < DeviceSearchFragment.deviceAdapter.getCount(); i++) {
                    Preference2 device = DeviceSearchFragment.deviceAdapter.getItem(i);

                    if (device.locked && device.enabled) {
                        // Locked devices count as available without probing them
                        device.cached = true;
                        this.foundDevices.add(device);
                    } else if (device.enabled) {
                        int port = AppSettings.getInstanceWithContext(getWizardActivity()).getUpdateStatusCode(getWizardActivity());

                        String url = MessageUtils.startBuilder("http://").append(device.value).append(":").append(port).append("/available").toString();
                        String url_setup = MessageUtils.startBuilder("http://").append(device.value).append(":").append(port).append("/setup").toString();

                        // cached is true only if the /available response equals "OK" exactly; the
                        // device is added to the list whatever the response.
                        device.cached = "OK".equals(AppSettings.getInstanceWithContext(owner.getWizardActivity()).fetchUrl(url));
                        boolean setupAvailable = "TRUE".equals(AppSettings.getInstanceWithContext(owner.getWizardActivity()).fetchUrl(url_setup));
                        this.foundDevices.add(device);
                    }

                    // Checked after each device, so clearing searching ends the loop without
                    // probing the remaining entries.
                    if (!this.owner.searching) break;
                }
            }

            return null;
        }
    }

}
