/*
 * Finds TV devices on the local network for a setup wizard page and lets the user pick which ones
 * to keep. When the view is ready, a background DiscoverTask loads stored devices from profile
 * preferences. It then sends SSDP searches and reads each answering host's description for a name
 * and model, announcing every device it finds as a DEVICE_DISCOVERED property change. This
 * fragment listens for those events, merges them into the static devices list and rebuilds the
 * list adapter on the UI thread. The static searching flag and searchTask are shared state:
 * leaving the page or opening manual entry clears the flag and cancels the task, and allowsBack
 * saves the enabled devices only when at least one is selected.
 */
package f.a.a.g3.wizard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Preference2;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.spinner.DeviceListAdapter;
import app.ui.base.BaseFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceSearchFragment extends BaseFragment implements PropertyChangeListener {
    /**
     * Shared by every instance and by each adapter built in propertyChange; the copy-on-write list
     * lets entries be removed and added while other code iterates over a snapshot.
     */
    public static CopyOnWriteArrayList<Preference2> devices = new CopyOnWriteArrayList();
    public static DeviceListAdapter deviceAdapter;
    /**
     * Held statically so allowsBack and showManualEntry can cancel the running search;
     * resetSearchButtons sets it back to null.
     */
    public static AsyncTask<String, Void, Boolean> searchTask;
    /**
     * True while a search runs; onViewReady starts a new search only when it is false, and the
     * receive loop in discoverDevices stops after the next packet once it turns false.
     */
    public static boolean searching;
    /**
     * Set in onViewReady and read by the runnables in propertyChange and by resetSearchButtons to
     * find the progress bar.
     */
    public static View rootView;
    public ListView deviceList;

    @Override
    public void clearState() { showManualEntry(); }

    @Override
    public boolean allowsBack() { if (deviceAdapter != null && deviceAdapter.getCount() > 0 && deviceAdapter.countSelected() > 0) {
            String devicesPref = "";
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                Preference2 device = (Preference2) deviceAdapter.getItem(i);
                if (device.enabled) {
                    if (devicesPref.length() > 0) {
                        devicesPref = devicesPref + ";" + device.value;
                    } else {
                        devicesPref = device.value;
                    }
                }
            }
            ProfilePreferences.initialize(getWizardActivity()).setStringPref("DEVICES", devicesPref);
            searching = false;
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            return true;
        }
        // Otherwise a dialog explains why and offers manual address entry, and false is returned
        // to keep the user on this page.
        AlertDialog.Builder alert;
        // Devices were listed but none is selected; the else branch covers a missing adapter or an
        // empty list.
        if (deviceAdapter != null && deviceAdapter.getCount() > 0 && deviceAdapter.countSelected() == 0) {
            alert = new AlertDialog.Builder(getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            alert.setTitle(R.string.nodevice_selected_title);
            alert.setMessage(R.string.androidtv_nodevice_selected_msg);
            alert.setNegativeButton(R.string.close, null);
            alert.setPositiveButton(R.string.enterip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) { DeviceSearchFragment.this.showManualEntry(); }
            });
            Dialog alertDialog = alert.create();
            // Exceptions from show are swallowed, so the method still returns false.
            try {
                alertDialog.show();
            } catch (Exception e) {
            }
        } else {
            alert = new AlertDialog.Builder(getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            alert.setTitle(R.string.nodevices_found_title);
            alert.setMessage(R.string.androidtv_nodevices_found_msg);
            alert.setNegativeButton(R.string.close, null);
            alert.setPositiveButton(R.string.enterip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) { DeviceSearchFragment.this.showManualEntry(); }
            });
            Dialog alertDialog = alert.create();
            try {
                alertDialog.show();
            } catch (Exception e2) {
            }
        }
        return false;
    }

    @Override
    public int getLayoutId() { return R.layout.wizard_tv_01_setup; }

    @Override
    public void onViewReady(View rootView) {
        // Stored statically because the event runnables and resetSearchButtons reach the view
        // through this field.
        DeviceSearchFragment.rootView = rootView;
        AppSettings.log("DEBUG: onShowPage()", false, false, false);
        // Registers for the DEVICE_DISCOVERED events that discoverDevices fires, which is how
        // found devices reach propertyChange.
        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);
        this.deviceList = (ListView) rootView.findViewById(R.id.ListViewDevices);
        int screenHeight = AppSettings.getInstanceWithContext(getWizardActivity()).getScreenHeight();
        ScrollView scrollViewTV = (ScrollView) rootView.findViewById(R.id.scrollViewTV);
        if (this.deviceList != null) {
            ViewGroup.LayoutParams params = this.deviceList.getLayoutParams();
            // Heights scale with the screen: with a height of 1080 pixels the list gets 1080 / 3.6
            // = 300, and below, the scroll view gets 1080 / 1.9 = 568 after truncation.
            params.height = (int) (((double) screenHeight) / 3.6d);
        }
        if (scrollViewTV != null) {
            ViewGroup.LayoutParams params = scrollViewTV.getLayoutParams();
            params.height = (int) (((double) screenHeight) / 1.9d);
        }
        // A search still running from an earlier view is left alone, so returning to the page
        // neither starts a second search nor wipes its results.
        if (!searching) {
            devices.clear();
            AppSettings.log("DEBUG: startSearch() " + devices.size(), false, false, false);
            if (deviceAdapter != null) {
                deviceAdapter.clear();
            }
            ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressSearchDevices);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            if (!searching) {
                searching = true;
                devices.clear();
                // Runs on the thread pool rather than the default serial executor, so a long
                // search does not hold up other AsyncTasks; the returned task is kept so it can be
                // cancelled.
                searchTask = new DiscoverTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            }
        }
    }

    /**
     * Two devices match when their type and key are both equal, or when their values are equal;
     * the type and key test needs non-null fields on the listed device and fails whenever dev has
     * a null type or key.
     */
    public final boolean isDuplicate(List<Preference2> currentDevices, Preference2 dev) {
        for (Preference2 device : currentDevices) {
            if (device.type != null && device.type.equals(dev.type) && device.key != null && device.key.equals(dev.key)) {
                return true;
            }
            if (device.value != null && device.value.equals(dev.value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns stored devices plus those found by one SSDP search. With singleResponse each receive
     * waits at most five seconds, otherwise thirty, and the search ends at the first wait that
     * passes with no packet. With singleResponse the method then calls itself with maxloop reduced
     * by one until maxloop drops below zero, so a call with 10 runs 12 searches in all (10 down to
     * -1); nested calls' lists are not merged here, and their devices reach the UI through the
     * events they fire.
     */
    public List<Preference2> discoverDevices(boolean singleResponse, int maxloop) {
        MulticastSocket clientSocket = null;
        String installedValues;
        String installedValuesNames;
        final String SEARCHMESSAGE = "M-SEARCH * HTTP/1.1\r\nST: upnp:rootdevice\r\nMX: 3\r\nMAN: \"ssdp:discover\"\r\nHOST: 239.255.255.250:1900\r\n\r\n";
        final String SSDP_IP = "239.255.255.250";
        final int SSDP_PORT = 1900;
        final int TIMOUT = 5000;

        InetAddress inet;
        AppSettings.log("Starting device discovery...", false, false, false);
        List<String> strResult = new ArrayList();
        List<Preference2> result = new ArrayList();
        installedValues = ProfilePreferences.initialize(getWizardActivity()).getStringPref("DEVICES_INSTALLED", "");
        installedValuesNames = ProfilePreferences.initialize(getWizardActivity()).getStringPref("DEVICES_INSTALLED_NAMES", "");
        // Splitting an empty preference yields one empty element, which the trim check skips, so
        // no stored devices means no locked entries.
        String[] valueList = installedValues.split(";");
        String[] nameList = installedValuesNames.split(";");
        for (int i = 0; i < valueList.length; i++) {
            String first;
            if (valueList[i].trim().length() > 0) {
                // Names and values are matched by position; a value with no name at its index gets
                // a default label, so values "a;b" with names "X" give the second entry the
                // default.
                if (nameList.length > i) {
                    first = nameList[i];
                } else {
                    first = "Android/Fire TV";
                }
                String ip = valueList[i];
                Preference2 dev = new Preference2("", ip, first, true);
                // Locked marks a stored entry so that propertyChange can replace it with a live
                // answer for the same device.
                dev.locked = true;
                result.add(dev);
                AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("DEVICE_DISCOVERED", dev);
            }
        }
        // SSDP multicast search; answers are collected until the socket times out or the search is stopped
        try {
            AppSettings.log("My IP: " + AppSettings.getLocalIpAddress(), false, false, false);
            inet = InetAddress.getByName(SSDP_IP);
            clientSocket = new MulticastSocket(SSDP_PORT);
            clientSocket.setReuseAddress(true);
            if (singleResponse) {
                clientSocket.setSoTimeout(TIMOUT);
            } else {
                clientSocket.setSoTimeout(30000);
            }
            // Joining the group makes this socket also receive traffic sent to the multicast
            // group, not only replies addressed to it directly.
            clientSocket.joinGroup(inet);
            byte[] mMessage = SEARCHMESSAGE.getBytes("UTF-8");
            clientSocket.send(new DatagramPacket(mMessage, mMessage.length, inet, SSDP_PORT));
            while (true) {
                byte[] receiveData = new byte[8192];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // Blocks until a packet arrives or the timeout throws SocketTimeoutException,
                // which ends the loop through the outer catch.
                clientSocket.receive(receivePacket);
                String devIp = receivePacket.getAddress().getHostAddress();
                // Each host is handled once per search even if it answers several times; its
                // address is recorded before the lookup, so a host whose lookup fails is not
                // retried.
                if (!strResult.contains(devIp)) {
                    try {
                        strResult.add(devIp);
                        // The description is fetched from the location given in the reply, and its
                        // modelName and friendlyName tags decide below whether the device counts
                        // as a TV.
                        String strUrl = AppSettings.getInstanceWithContext(getWizardActivity()).fetchUrl(AppSettings.getInstanceWithContext(getWizardActivity()).parseSsdpLocation(receivePacket));
                        String model = AppSettings.getInstanceWithContext(getWizardActivity()).getTagContent(strUrl, "modelName");
                        String name = AppSettings.getInstanceWithContext(getWizardActivity()).getTagContent(strUrl, "friendlyName");
                        Preference2 dev2 = new Preference2(Enigma2Client.lookupMacAddress(devIp), devIp, name, false);
                        AppSettings.log("Device found: " + dev2.value + "/" + dev2.key, false, false, false);
                        if (!isDuplicate(result, dev2)) {
                            // Two fixed addresses are never listed. Recognised TVs are enabled and
                            // put first; other devices go to the end, disabled.
                            if (!dev2.value.equals("192.168.1.49") && !dev2.value.equals("192.168.49.1")) {
                                if (isAndroidTv(name, model)) {
                                    dev2.enabled = true;
                                    result.add(0, dev2);
                                } else {
                                    dev2.enabled = false;
                                    result.add(dev2);
                                }
                                AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("DEVICE_DISCOVERED", dev2);
                            }
                        } else if (isAndroidTv(name, model)) {
                            updateDevice(result, dev2);
                            AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("DEVICE_DISCOVERED", dev2);
                        } else {
                            updateDevice(result, dev2);
                            AppSettings.getInstanceWithContext(getWizardActivity()).firePropertyChange("DEVICE_DISCOVERED", dev2);
                        }
                    } catch (Exception e) {
                        AppSettings.logError("Exception while scanning devices 1 " + devIp, e);
                    }
                }
                // Checked only after a packet, so a stop request takes effect at the next reply or
                // at the timeout.
                if (!searching) {
                    break;
                }
            }
        } catch (Exception e1) {
            // A timeout is the normal end of a search, so only other failures are logged.
            if (!(e1 instanceof SocketTimeoutException)) {
                AppSettings.log("Exception while scanning devices " + e1.toString(), false, false, false);
            }
        } finally {
            if (clientSocket != null) {
                // Closing in finally frees the SSDP port for the next nested search.
                clientSocket.close();
            }
        }
        if (singleResponse) {
            if (maxloop >= 0) {
                discoverDevices(singleResponse, --maxloop);
            }
        }
        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Changes to the view are posted with runOnUiThread because views may only be changed on
        // the main thread.
        if ("DEVICE_DISCOVERED".equals(event.getPropertyName())) {
            Preference2 dev = (Preference2) event.getNewValue();
            List<Preference2> items = devices;
            // A locked stored entry that matches the incoming device is removed first, so the live
            // answer replaces it; the copy-on-write iterator works on a snapshot, so removing
            // inside the loop is allowed.
            for (Preference2 existing : items) {
                if (existing.locked && ((existing.type != null && existing.type.equals(dev.type) && existing.key != null && existing.key.equals(dev.key)) || (existing.value != null && existing.value.equals(dev.value)))) {
                    items.remove(existing);
                    break;
                }
            }
            // A device already listed is not added again, but the adapter is still rebuilt so that
            // changes made to listed entries show up.
            if (isDuplicate(items, dev)) {
                if (items.size() > 0) {
                    getWizardActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressSearchDevices);
                            if (progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                            // A fresh adapter over the shared list is built on every event, and
                            // the progress bar is hidden once the list holds anything.
                            deviceAdapter = new DeviceListAdapter(DeviceSearchFragment.this.getWizardActivity(), R.layout.listitem_devices, items);
                            deviceList.setAdapter(deviceAdapter);
                        }
                    });
                }
            } else {

                items.add(dev);
                if (items.size() > 0) {
                    getWizardActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressSearchDevices);
                            if (progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                            deviceAdapter = new DeviceListAdapter(DeviceSearchFragment.this.getWizardActivity(), R.layout.listitem_devices, items);
                            deviceList.setAdapter(deviceAdapter);
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies key, type and enabled from dev onto every listed entry matched by type and key or by
     * value; entries matching neither stay unchanged, and nothing is ever added.
     */
    public final void updateDevice(List<Preference2> items, Preference2 dev) {
        for (Preference2 existing : items) {
            if (existing.type != null && existing.type.equals(dev.type) && existing.key != null && existing.key.equals(dev.key)) {
                existing.key = dev.key;
                existing.type = dev.type;
                existing.enabled = dev.enabled;
            }
            if (existing.value != null && existing.value.equals(dev.value)) {
                existing.key = dev.key;
                existing.type = dev.type;
                existing.enabled = dev.enabled;
            }
        }
    }

    /**
     * Accepts only the ASCII digits 0 to 9, unlike Character.isDigit, which also accepts other
     * Unicode digits.
     */
    public final boolean isDigitChar(char character) {
        return '0' == character || '1' == character || '2' == character || '3' == character || '4' == character || '5' == character || '6' == character || '7' == character || '8' == character || '9' == character;
    }

    /**
     * Decides from the description's friendlyName and modelName whether a device counts as a TV.
     * It checks a fixed set of exact names and case-insensitive substrings, then the model-number
     * pattern below, then three more name substrings. A null name or model fails each check that
     * uses it rather than throwing.
     */
    public final boolean isAndroidTv(String name, String model) {
        boolean isAndroidTvDevice = "Nexus Player".equalsIgnoreCase(name) || "Nexus Player".equalsIgnoreCase(model)
                || (model != null && model.toLowerCase().contains("androidtv"))
                || (name != null && name.toLowerCase().contains("androidtv"))
                || (model != null && model.toLowerCase().contains("android tv"))
                || (name != null && name.toLowerCase().contains("android tv"))
                || "FireTV".equalsIgnoreCase(model)
                || (name != null && name.toLowerCase().contains("amazon"))
                || (model != null && model.toLowerCase().contains("amazon"))
                || (model != null && model.toLowerCase().contains("fire"))
                || (name != null && name.toLowerCase().contains("fire"))
                || (name != null && name.toLowerCase().contains("55pu"))
                || (name != null && name.toLowerCase().contains("65pu"));
        if (isAndroidTvDevice) {
            return true;
        }
        // Names starting with two digits followed by "P" or "OL" count as TV model numbers
        boolean isTvModelNumber = false;
        if (name != null && name.length() >= 3) {
            boolean matchesPattern = isDigitChar(name.charAt(0)) && isDigitChar(name.charAt(1))
                    && ('P' == name.charAt(2) || 'p' == name.charAt(2));
            if (!matchesPattern) {
                matchesPattern = name.length() >= 4 && isDigitChar(name.charAt(0)) && isDigitChar(name.charAt(1))
                        && ('O' == name.charAt(2) || 'o' == name.charAt(2))
                        && ('L' == name.charAt(3) || 'l' == name.charAt(3));
            }
            // For example, a name beginning "65OL" matches through the second pattern, while a
            // name that starts with two digits and "P" but also contains "hue" is rejected.
            isTvModelNumber = matchesPattern && !name.toLowerCase().contains("hue");
        }
        return isTvModelNumber || (name != null && name.toLowerCase().contains("mibox")) || (name != null && name.toLowerCase().contains("mitv")) || (name != null && name.toLowerCase().contains("shield"));
    }

    /**
     * Stops the search before showing the dialog and hands the dialog this fragment through its
     * registry field; any exception while showing is swallowed, leaving the search stopped.
     */
    public void showManualEntry() {
        ManualSetupDialog dialog = new ManualSetupDialog();
        try {
            dialog.registry = this;
            searching = false;
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            dialog.show(getWizardActivity().getFragmentManager(), "fragment_manual_dialog");
        } catch (Exception e) {
        }
    }

    /**
     * Called from DiscoverTask.onPostExecute on the main thread when a search finishes; clearing
     * searchTask and searching lets the next onViewReady start a new search.
     */
    public void resetSearchButtons() {
        Button button = (Button) getWizardActivity().findViewById(R.id.neutral_button_left);
        if (button != null) {
            button.setText(getResourcesSafe().getString(R.string.autodetect_androidtv));
            button.setEnabled(true);
        }
        ((ProgressBar) rootView.findViewById(R.id.progressSearchDevices)).setVisibility(View.GONE);
        searchTask = null;
        searching = false;
        button = (Button) getWizardActivity().findViewById(R.id.neutral_button_right);
        if (button != null) {
            button.setText(getResourcesSafe().getString(R.string.enterip));
            button.setEnabled(true);
        }
    }

    /**
     * Runs discoverDevices off the main thread with ten repeats, then restores the page's buttons
     * through its owner.
     */
    public class DiscoverTask extends AsyncTask<String, Void, Boolean> {
        public List<Preference2> results;
        public DeviceSearchFragment owner;
        public boolean _singleResponse;

        public DiscoverTask(DeviceSearchFragment fragment, boolean singleResponse) {
            this.owner = fragment;
            _singleResponse = singleResponse;
        }

        @Override
        public Boolean doInBackground(String[] fileUrl) {
            // The returned list is kept in results, while found devices reach the page through
            // events during the search.
            this.results = DeviceSearchFragment.this.discoverDevices(_singleResponse, 10);
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // AsyncTask calls this only for a task that was not cancelled and runs onCancelled
            // instead for one that was, so code that cancels the task clears searching itself.
            this.owner.resetSearchButtons();
        }
    }
}
