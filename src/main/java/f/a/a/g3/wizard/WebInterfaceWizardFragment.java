/*
 * Runs the wizard step where the user enters the receiver's host, port, HTTPS, credentials and
 * timezone. A DeviceSearchTask scans the local /24 subnet and announces each match as a
 * "NETWORK_DEVICE_DISCOVERED" property event; propertyChange, registered in onViewReady, collects
 * these and either fills the host field or swaps it for a device spinner. allowsBack validates the
 * inputs, stores them in profile preferences and starts a ConnectionCheckTask, which loads device
 * info and bouquets off the UI thread and then either advances the wizard or shows an error
 * dialog. The static flags searching, cancelled and deviceSpinnerActive and the static rootView
 * are shared by these tasks and callbacks.
 */
package f.a.a.g3.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.task.GenericTask;
import app.task.Task;
import app.task.TaskManager;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.data.ServerInfo;
import app.ui.base.BaseFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"rawtypes", "unchecked"})
public class WebInterfaceWizardFragment extends BaseFragment implements
        PropertyChangeListener {
    // searching keeps clearState from starting a second scan; cancelled is polled by the scan loop
    // and reset by resetSearch and onViewReady.
    public static boolean searching = false;
    public static boolean cancelled = false;

    // Kept so cancelConnectionCheck can stop a running check when the user leaves the step.
    public ConnectionCheckTask connectionTask;

    // doInBackground records connected and resultCount in fields, and onPostExecute reads them on
    // the UI thread to pick the success or failure path.
    public class ConnectionCheckTask extends AsyncTask {
        public final Activity activity;
        public boolean connected = false;
        public final DialogInterface dialog;
        public int resultCount;
        public final WebInterfaceWizardFragment wizard;

        public ConnectionCheckTask(Activity activityp, WebInterfaceWizardFragment wizardp, DialogInterface p_dialog) {
            this.wizard = wizardp;
            this.activity = activityp;
            this.dialog = p_dialog;
        }

        @Override
        public Object doInBackground(Object[] pArg0) {
            // "webif" is cleared first, so a failed load leaves it empty instead of keeping an
            // address from an earlier attempt.
            ProfilePreferences.initialize(activity).setStringPref("webif", "");
            ServerInfo serverInfo = Enigma2Client.getInstance().loadDeviceInfo();
            if (serverInfo != null) {
                ProfilePreferences.initialize(activity).setStringPref("webif", serverInfo.ip);
            }
            this.connected = serverInfo != null;

            if (this.connected) {
                ProfilePreferences.initialize(activity).activeMarkerEnabled = false;

                // profileId stays 0 unless the profile type is "Other", in which case the active
                // profile id is passed to saveBouquets.
                int profileId = 0;

                if (ProfilePreferences.initialize(activity).getStringPref("profile_type", "").equals("Other")) {
                    profileId = ProfilePreferences.initialize(activity).activeProfile;
                }

                // Bouquets are loaded only when no profile is active or the type is "Other";
                // otherwise resultCount stays 0, and onPostExecute's isProfile check keeps that
                // from counting as a failure.
                if (ProfilePreferences.initialize(getWizardActivity()).activeProfile == 0 || ProfilePreferences.initialize(activity).getStringPref("profile_type", "").equals("Other")) {
                    AppSettings.getInstanceWithContext(activity).saveBouquets(profileId, false, false, null);
                    if (AppSettings.autoUpdateEnabled) {
                        resultCount = AppSettings.getInstanceWithContext(activity).getBouquets().size();
                    } else {
                        resultCount = AppSettings.getInstanceWithContext(activity).getBouquets().size();
                    }

                    // A first load that returns nothing is retried with the second saveBouquets
                    // flag set to true.
                    if (resultCount == 0) {
                        AppSettings.getInstanceWithContext(activity).saveBouquets(profileId, true, false, null);
                        resultCount = AppSettings.getInstanceWithContext(activity).getBouquets().size();
                    }

                    // When autoUpdateEnabled is set and both loads were empty, "use_all_channels"
                    // is switched on and a third load is made.
                    if (AppSettings.autoUpdateEnabled && resultCount == 0) {
                        // A TVHeadend without tags still gives its group of all channels.
                        ProfilePreferences settings = ProfilePreferences.getInstance();
                        settings.setBooleanPref("use_all_channels", true);

                        AppSettings.getInstanceWithContext(activity).saveBouquets(profileId, false, false, null);
                        resultCount = AppSettings.getInstanceWithContext(activity).getBouquets().size();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object p) {
            // Dismissing the progress dialog can throw when its window is gone; the exception is
            // swallowed so the result is still handled.
            try {
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
            } catch (Exception ignored) {
                /* ignore this */
            }

            WebInterfaceWizardFragment wizard = this.wizard;
            boolean connected = this.connected;
            int resultCount = this.resultCount;

            // isProfile is the exact opposite of the condition under which doInBackground loaded
            // bouquets, so profiles that skipped loading pass with a zero count.
            boolean isProfile = ProfilePreferences.initialize(wizard.getWizardActivity()).activeProfile != 0 && !ProfilePreferences.initialize(wizard.getWizardActivity()).getStringPref("profile_type", "").equals("Other");

            // Failure means no device info, or bouquets were expected and none came back. Example:
            // connected, isProfile false, resultCount 0 gives the no_bqs_found message.
            if (!connected || (!isProfile && resultCount <= 0)) {
                String msg = AppSettings.getErrorMessage(wizard.getWizardActivity());

                if (connected && resultCount == 0) {
                    msg = wizard.getWizardActivity().getString(R.string.no_bqs_found);
                }

                // When not connected and the stored host contains an underscore, the underscore
                // message replaces any earlier message.
                if (!connected && ProfilePreferences.initialize(wizard.getWizardActivity()).getStringPref("edittext_host_internal", "").contains("_")) {
                    msg = wizard.getWizardActivity().getString(R.string.underscore_not_allowed);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(wizard.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builder.setTitle(R.string.connection_failed_msg);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.close, null);
                builder.setNeutralButton(R.string.help, new HelpClickListener(wizard));
                // The Details button passes the count, the connection state and the chosen message
                // on to ConnectionFailedListener.
                builder.setNegativeButton("Details", new ConnectionFailedListener(wizard, resultCount, connected, msg));
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception ignored) {
                    /* ignore this */
                }
            } else {
                // On success a DeviceInfo task is queued and the host field is brought back in
                // place of the device spinner.
                TaskManager.getInstance(wizard.getWizardActivity()).addTask(new GenericTask("DeviceInfo", Task.Priority.NORMAL));
                wizard.resetDeviceList();

                // An extra information dialog is shown when autoUpdateEnabled is set and the
                // client reports a connection; the wizard still advances below.
                if (AppSettings.autoUpdateEnabled && Enigma2Client.getInstance().connected) {
                    AlertDialog.Builder digestBuilder = new AlertDialog.Builder(wizard.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    digestBuilder.setTitle(R.string.digest_auth_title);
                    digestBuilder.setMessage(R.string.digest_auth_msg);
                    digestBuilder.setPositiveButton(R.string.close, null);
                    Dialog dialog = digestBuilder.create();
                    try {
                        dialog.show();
                    } catch (Exception ignored) {
                        /* ignore this */
                    }
                }

                AppSettings.getInstanceWithContext(wizard.getWizardActivity()).database.clearCaches();

                // allowsBack always returns false, so this call is how the step moves forward
                // after a successful check.
                wizard.getWizardActivityOrNew().showNextSlide();
            }
        }
    }

    // Probes hosts 1 to 255 on the subnet of the device's IPv4 address. Each match is reported
    // through a "NETWORK_DEVICE_DISCOVERED" event as soon as it is found.
    public class DeviceSearchTask extends AsyncTask {
        public WebInterfaceWizardFragment owner;

        public DeviceSearchTask(WebInterfaceWizardFragment activity) {
            this.owner = activity;
        }

        /**
         * Stays null until a scan has run to the end of doInBackground.
         */
        public List<String> foundHosts;

        @Override
        public Object doInBackground(Object[] arg0) {
            // The activity is looked up once and used to fire discovery events from the background
            // thread.
            Activity a = getWizardActivity();

            ArrayList<String> foundHosts = new ArrayList<String>();

            // The device's own address from its network state; the scan covers its /24.
            String baseHost = AppSettings.getLocalIpAddress();

            // The address needs a dot after its first character; for an address w.x.y.z the base
            // becomes "w.x.y." and the hosts w.x.y.1 through w.x.y.255 are tried.
            if (baseHost != null && baseHost.lastIndexOf(".") > 0) {
                baseHost = baseHost.substring(0, baseHost.lastIndexOf(".") + 1);

                for (int i = 1; i < 256; i++) {
                    // cancelled is checked before each host, so allowsBack and allowsSwipe stop
                    // the loop after the probe in progress.
                    if (cancelled) {
                        break;
                    }

                    String currentHost = baseHost + i;
                    AppSettings.log("Search device: " + currentHost, false, false, false);

                    try {
                        InetAddress address = InetAddress.getByName(currentHost);
                        if (address != null) {
                            address.isReachable(50);

                            // matchesDevice decides whether the host counts as a receiver.
                            if (Enigma2Client.getInstance().matchesDevice(currentHost, address)) {
                                AppSettings.log("Receiver found: " + currentHost, false, false, false);
                                foundHosts.add(currentHost);

                                // The event is fired on the scan thread; propertyChange moves the
                                // view work onto the UI thread.
                                AppSettings.getInstanceWithContext(a).firePropertyChange("NETWORK_DEVICE_DISCOVERED", currentHost);
                            }
                        }
                    } catch (Exception e) {
                        // A failing host is only logged, and the loop goes on to the next address.
                        AppSettings.log("Exception while searching devices: " + e.getMessage(), false, false, false);
                    }
                }
            }

            this.foundHosts = foundHosts;
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs only when the scan was not cancelled, because AsyncTask calls onCancelled
            // instead after cancel; the cancelling callers reset the flags themselves.
            this.owner.resetSearch();
        }
    }

    // Interrupts and drops the running check; any exception from cancel is swallowed.
    public void cancelConnectionCheck() {
        try {
            if (this.connectionTask != null && !this.connectionTask.isCancelled()) {
                this.connectionTask.cancel(true);

                this.connectionTask = null;
            }
        } catch (Exception ignored) {
            /* ignore this */
        }
    }

    // Starts an autodetect scan: disables the wizard button, shows the searching title, empties
    // the device list and then launches the scan task.
    @Override
    public void clearState() {
        if (!searching) {
            searching = true;

            AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", false);
            AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", getWizardActivity().getString(R.string.button_searching));

            discoveredDevices.clear();

            if (rootView != null) {
                EditText editText = (EditText) rootView.findViewById(R.id.editTextWizardServer);
                String newString = editText.getText().toString().trim();
                // A typed host is fired as the first discovered device. If the scan then finds one
                // more, the list holds two entries and the spinner appears.
                if (newString != null && newString.length() > 0) {
                    AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("NETWORK_DEVICE_DISCOVERED", newString);
                }
            }

            getWizardActivity();
            // The task is kept in the static searchTask so allowsBack and allowsSwipe can cancel
            // it.
            searchTask = new DeviceSearchTask(this).execute(new String[0]);
        }
    }

    // Stores the entered settings and starts the connection check. It returns false so the step
    // stays in place until ConnectionCheckTask advances it.
    @Override
    public boolean allowsBack() {
        AppSettings.log("Saving using profile ID " + ProfilePreferences.getInstance().activeProfile, false, false, false);

        // Any running scan is stopped before the inputs are read.
        if (searchTask != null) {
            searchTask.cancel(true);
            cancelled = true;
            searchTask = null;
        }

        searching = false;
        cancelConnectionCheck();

        AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", true);
        AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", getWizardActivity().getString(R.string.autodetect));

        EditText edittext_host = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        EditText edittext_password = (EditText) rootView.findViewById(R.id.editTextWizardPassword);
        EditText edittext_port = (EditText) rootView.findViewById(R.id.editTextWizardPort);
        EditText edittext_user = (EditText) rootView.findViewById(R.id.editTextWizardUser);
        CheckBox check_https = (CheckBox) rootView.findViewById(R.id.checkBoxWizardHTTPS);
        CheckBox check_use_authentication = (CheckBox) rootView.findViewById(R.id.checkBoxWizardLogin);
        Spinner devicesSpinner = rootView.findViewById(R.id.spinner_devices);
        Spinner timezoneSpinner = rootView.findViewById(R.id.spinner_timezone);

        // When the spinner is showing, its selected host is stored and the text field is ignored.
        if (deviceSpinnerActive) {
            try {
                String spinnerHost = (String) devicesSpinner.getSelectedItem();
                if (spinnerHost != null && spinnerHost.trim().length() > 0) {
                    ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_host_internal", spinnerHost);
                }
            } catch (Exception ignored) { }
        } else {

            // A host that is empty once schemes and spaces are removed shows a dialog and returns
            // before any check starts.
            if (edittext_host.getText().toString().replace("http://", "").replace("https://", "").replace(" ", "").trim().length() == 0) {
                AppSettings.getInstanceWithContext(getWizardActivity()).showThemedDialog(R.string.host_empty_title, R.string.host_empty_msg, getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                return false;
            }

            if (edittext_host.getText().toString().contains("http://") || edittext_host.getText().toString().contains("https://") || edittext_host.getText().toString().contains("ftp://")) {
                edittext_host.setText(edittext_host.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").replace(" ", "").trim());
            }

            // Unless the host holds both brackets, as an IPv6 literal does, everything from the
            // first colon on is dropped. Example: "box:8080" becomes "box".
            if (!edittext_host.getText().toString().contains("[") || !edittext_host.getText().toString().contains("]")) {
                if (edittext_host.getText().toString().contains(":")) {
                    edittext_host.setText(edittext_host.getText().toString().substring(0, edittext_host.getText().toString().indexOf(":")).replace(" ", ""));
                }
            }

            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_host_internal", edittext_host.getText().toString().replace(" ", "").trim());
        }

        // Leading zeros are stripped: "0080" becomes "80", and "000" becomes an empty string.
        String port = edittext_port.getText().toString().replace(" ", "").trim();
        while (port.startsWith("0")) {
            port = port.substring(1);
        }

        ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_port_internal", port);

        // User and password are saved only while login is checked; otherwise the stored values are
        // left as they are.
        if (check_use_authentication.isChecked()) {
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_user_internal", edittext_user.getText().toString().trim());
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("edittext_password_internal", edittext_password.getText().toString());
        }

        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_https_internal", check_https.isChecked());
        ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("check_useauthentication_internal", check_use_authentication.isChecked());

        // Spinner positions line up with timezoneIds because both lists are built from the same
        // array in onViewReady.
        ProfilePreferences.initialize(getActivity()).setStringPref("timezone", timezoneIds.get(timezoneSpinner.getSelectedItemPosition()));

        if (searchTask != null) {
            searchTask.cancel(true);
            cancelled = true;
            searching = false;
        }

        (this.connectionTask = new ConnectionCheckTask(getWizardActivity(), this, AppSettings.getInstanceWithContext(getWizardActivity()).showProgressDialog(R.string.please_wait, R.string.check_connection, getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light))).execute(new String[0]);

        // Always false; moving on is left to ConnectionCheckTask.onPostExecute.
        return false;
    }

    // Stops the scan, restores the host field, cancels any check and resets the button before
    // allowing the swipe.
    @Override
    public boolean allowsSwipe() {
        if (searchTask != null) {
            searchTask.cancel(true);
            cancelled = true;
            searchTask = null;
        }
        searching = false;
        resetDeviceList();
        cancelConnectionCheck();

        AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", true);
        AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", getWizardActivity().getString(R.string.autodetect));
        return true;
    }

    // "9981" when autoUpdateEnabled is set, otherwise "80". It is the port field's default and the
    // value the HTTPS toggle swaps with "443".
    public String defaultPort() {
        if (AppSettings.autoUpdateEnabled) {
            return "9981";
        }
        return "80";
    }

    // Last visibility sent out; updateNextButton fires an event only when this changes.
    public boolean showWizardButton = true;

    @Override
    public void onViewReady(final View view) {
        // Reset to true so that an updateNextButton(false) call below does fire an event.
        this.showWizardButton = true;

        rootView = view;

        Enigma2Client.getInstance().resources = getResourcesSafe();
        // The flags are static and may still hold values from an earlier instance of the step.
        searching = false;
        cancelled = false;

        int uiStyle = getDisplayWidth();

        EditText edittext_host = (EditText) view.findViewById(R.id.editTextWizardServer);
        EditText edittext_password = (EditText) view.findViewById(R.id.editTextWizardPassword);
        Spinner servicesSpinner = (Spinner) view.findViewById(R.id.spinner_devices);
        servicesSpinner.getLayoutParams().width = 300;
        // The password field gets 40 percent of the display width; a width of 1000 gives 400.
        edittext_password.getLayoutParams().width = Double.valueOf(uiStyle * 0.4).intValue();

        // The fragment listens for discovery events from here on; onDestroyView removes it again.
        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);

        EditText edittext_port = (EditText) view.findViewById(R.id.editTextWizardPort);
        EditText edittext_user = (EditText) view.findViewById(R.id.editTextWizardUser);
        CheckBox check_https = (CheckBox) view.findViewById(R.id.checkBoxWizardHTTPS);
        CheckBox check_use_authentication = (CheckBox) view.findViewById(R.id.checkBoxWizardLogin);

        edittext_host.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_host_internal", ""));
        edittext_port.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_port_internal", defaultPort()));
        // The default user is "root" unless autoUpdateEnabled is set, in which case it is empty.
        edittext_user.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_user_internal", AppSettings.autoUpdateEnabled ? "" : "root"));
        edittext_password.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("edittext_password_internal", ""));

        check_use_authentication.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAuthFieldsEnabled(view, isChecked);

                // Focus goes to the user field when autoUpdateEnabled is set, otherwise to the
                // password field.
                if (AppSettings.autoUpdateEnabled) {
                    edittext_user.requestFocus();
                } else {
                    edittext_password.requestFocus();
                }
            }
        });

        // Both fields start enabled or disabled from the stored login flag.
        edittext_user.setEnabled(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("check_useauthentication_internal"), false));
        edittext_password.setEnabled(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("check_useauthentication_internal"), false));
        check_https.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("check_https_internal"), false));
        check_use_authentication.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getWizardActivity()).resolveKey("check_useauthentication_internal"), false));
        // Applied directly as well, because setChecked does not call the listener when the value
        // is unchanged.
        setAuthFieldsEnabled(view, check_use_authentication.isChecked());

        check_https.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The port is swapped only while it holds the other default. Example: "80"
                    // becomes "443" when checked, and "443" goes back when unchecked; "8080" is
                    // never changed.
                    if (defaultPort().equals(edittext_port.getText().toString())) {
                        edittext_port.setText("443");
                    }
                } else {
                    if ("443".equals(edittext_port.getText().toString())) {
                        edittext_port.setText(defaultPort());
                    }
                }
            }
        });

        TextView t_desc = (TextView) view.findViewById(R.id.textViewDesciption);

        // The profile-host text is used only in profile mode with a nonzero active profile.
        if (getWizardActivityOrNew().isProfileMode() && ProfilePreferences.initialize(getWizardActivity()).activeProfile != 0) {
            t_desc.setText(getResourcesSafe().getString(R.string.web_interface_host));
        } else {
            t_desc.setText(getResourcesSafe().getString(R.string.web_interface_host_internal));
        }

        view.requestLayout();
        view.invalidate();
        // Toggling visibility after requestLayout and invalidate forces the view to redraw with
        // the new widths.
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);

        // updateNextButton(true) is requested only for an empty host while autoUpdateEnabled is
        // off; any other case asks to hide it.
        if (edittext_host.getText().toString().trim().length() == 0) {
            updateNextButton(AppSettings.autoUpdateEnabled ? false : true);
        } else {
            updateNextButton(false);
        }

        edittext_host.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if (edittext_host.getText().toString().trim().length() == 0) {
                    updateNextButton(AppSettings.autoUpdateEnabled ? false : true);
                } else {
                    updateNextButton(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        // Display names pair each id with its short standard name in the "language_id" locale,
        // which defaults to "de".
        String[] timezonesList = TimeZone.getAvailableIDs();
        String[] timezonesListStrings = timezonesList.clone();

        String locale = ProfilePreferences.getInstance().getStringPref("language_id", "de");
        Locale mLocale = new Locale(locale);

        for (int i = 0; i < timezonesList.length; i++) {
            timezonesListStrings[i] = timezonesList[i] + " (" + TimeZone.getTimeZone(timezonesList[i]).getDisplayName(false, 0, mLocale) + ")";
        }

        // Names feed the spinner and ids are what gets saved, so both lists must keep the same
        // order.
        timezoneNames = new ArrayList<String>(Arrays.asList(timezonesListStrings));
        timezoneIds = new ArrayList<String>(Arrays.asList(timezonesList));

        Spinner spinner = view.findViewById(R.id.spinner_timezone);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getWizardActivity(), android.R.layout.simple_spinner_dropdown_item, timezoneNames);
        spinner.setAdapter(adapter);
        String timezoneNow = ProfilePreferences.initialize(getActivity()).getStringPref("timezone", TimeZone.getDefault().getID());
        // The saved timezone, or the device default, is looked up by id to pick the spinner
        // position.
        spinner.setSelection(timezoneIds.indexOf(timezoneNow));
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in onViewReady so that later events do not reach a
        // destroyed view.
        AppSettings.getInstanceWithContext(getWizardActivity()).listeners.remove(this);
        super.onDestroyView();
    }

    public List<String> discoveredDevices = new ArrayList<String>();
    // Static so that the scan can be cancelled through any instance of this step.
    public static AsyncTask<String, Void, Boolean> searchTask;

    public static boolean deviceSpinnerActive = false;
    // Static view reference used by propertyChange, resetDeviceList and allowsBack to find the
    // fields.
    public static View rootView;

    // Restores the autodetect button and clears the search flags so that a new scan can start.
    public void resetSearch() {
        AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", true);
        AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", getWizardActivity().getString(R.string.autodetect));
        searchTask = null;
        searching = false;
        cancelled = false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("NETWORK_DEVICE_DISCOVERED".equals(evt.getPropertyName())) {
            // Each discovered host is appended, so duplicates from repeated events stay in the
            // list.
            discoveredDevices.add((String) evt.getNewValue());
            if (discoveredDevices.size() > 0) {
                // Events arrive on the scan thread, so the view changes are posted to the UI
                // thread.
                getWizardActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditText host = (EditText) rootView.findViewById(R.id.editTextWizardServer);
                        EditText port = (EditText) rootView.findViewById(R.id.editTextWizardPort);

                        // With one device its host fills the field and focus moves to the port;
                        // with more, the host field is hidden and the spinner lists all of them,
                        // and deviceSpinnerActive makes allowsBack read the spinner.
                        if (discoveredDevices.size() == 1) {
                            host.setText(discoveredDevices.get(0));
                            port.requestFocus();
                        } else {
                            Spinner servicesSpinner = (Spinner) rootView.findViewById(R.id.spinner_devices);

                            host.setVisibility(View.GONE);
                            servicesSpinner.setVisibility(View.VISIBLE);

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getWizardActivity(), android.R.layout.simple_spinner_dropdown_item, discoveredDevices);
                            servicesSpinner.setAdapter(dataAdapter);

                            deviceSpinnerActive = true;
                        }
                    }
                });
            }
        }
    }

    // Shows the host field again, hides the spinner and empties the list, undoing what
    // propertyChange set up.
    public final void resetDeviceList() {
        Spinner servicesSpinner = (Spinner) rootView.findViewById(R.id.spinner_devices);
        EditText host = (EditText) rootView.findViewById(R.id.editTextWizardServer);

        host.setVisibility(View.VISIBLE);
        servicesSpinner.setVisibility(View.GONE);

        deviceSpinnerActive = false;
        discoveredDevices.clear();
    }

    public static List<String> timezoneNames;
    public static List<String> timezoneIds;

    // Login checked shows and enables the user and password fields with their labels; unchecked
    // disables and hides all four.
    public void setAuthFieldsEnabled(View view, boolean enable) {
        EditText edittextgroup = (EditText) view.findViewById(R.id.editTextWizardUser);
        EditText edittextpin = (EditText) view.findViewById(R.id.editTextWizardPassword);
        TextView textPwd = (TextView) view.findViewById(R.id.textViewUsername);
        TextView textUser = (TextView) view.findViewById(R.id.textViewPassword);

        if (enable) {
            edittextgroup.setEnabled(true);
            edittextpin.setEnabled(true);
            edittextgroup.setVisibility(View.VISIBLE);
            edittextpin.setVisibility(View.VISIBLE);
            textPwd.setVisibility(View.VISIBLE);
            textUser.setVisibility(View.VISIBLE);
        } else {
            edittextgroup.setEnabled(false);
            edittextpin.setEnabled(false);
            edittextgroup.setVisibility(View.GONE);
            edittextpin.setVisibility(View.GONE);
            textPwd.setVisibility(View.GONE);
            textUser.setVisibility(View.GONE);
        }
    }

    // For a profile with a positive id and type "External" the button is always hidden; the
    // visibility event fires only when the value differs from the last one sent.
    public final void updateNextButton(boolean show) {
        boolean old = showWizardButton;
        getWizardActivityOrNew();
        if (WizardActivityMaterial.profileId > 0) {
            if ("External".equals(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_type", ""))) {
                show = false;
            }
        }
        if (old != show) {
            showWizardButton = show;
            AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_VISIBILITY", showWizardButton);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizard_02_webinterface;
    }
}
