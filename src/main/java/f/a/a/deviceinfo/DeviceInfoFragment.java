/*
 * The fragment registers itself as a settings property listener when its view is created, and
 * unregisters in onDestroyView. Its data comes from Enigma2Client's settings, refreshed by queuing
 * a GenericTask named DeviceInfo at view creation and again in each onResume. Property events
 * arrive through propertyChange, which posts the rebinding to the UI thread and then fires
 * REFRESH_FINISHED. The action bar is left unchanged, and the fragment supplies no current event
 * and an empty event list.
 */
package f.a.a.deviceinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.dialog.DreamFragment;
import app.task.GenericTask;
import app.task.Task;
import app.task.TaskManager;
import app.data.ChannelInfo;
import app.data.DiskInfo;
import app.data.KeyValue;
import app.data.Program;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.util.MessageUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the receiver's versions, model, tuners, disks and network interfaces from Enigma2Client's
 * settings. Redraws when "DEVICE_INFO_AVAILABLE" is fired.
 */
public class DeviceInfoFragment extends DreamFragment implements PropertyChangeListener {

    /**
     * Set in onCreateView; the posted rebinding in propertyChange writes into it.
     */
    public View rootView;

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_info);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with the removal in onDestroyView. Without that removal, the
        // fragment would keep receiving events after its view is gone.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);
        rootView = inflater.inflate(R.layout.fragment_control_info, container, false);

        // Binds whatever settings are already held, or shows the offline text if it is null,
        // before the task asks for fresh data.
        bindDeviceInfo(rootView);

        // onResume queues the same task again through refreshData, so opening the screen normally
        // queues it twice.
        TaskManager.getInstance(mainActivity).addTask(new GenericTask("DeviceInfo", Task.Priority.NORMAL));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public ServiceList getBouquet() {
        List<ServiceList> bouquets = AppSettings.getInstanceWithContext(mainActivity).getBouquets();
        if (bouquets != null) {
            if (bouquets.size() > 0) {
                return bouquets.get(0);
            }
            if (bouquets.size() > 0) {
                ServiceList bq = bouquets.get(0);
                return bq;
            }
        }
        return null;
    }

    @Override
    public void refreshActionBar() {
        // Nothing
    }

    @Override
    public void refreshData() {
        TaskManager.getInstance(mainActivity).addTask(new GenericTask("DeviceInfo", Task.Priority.NORMAL));
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
    }

    @Override
    public Program getCurrentEvent() {
        return null;
    }

    @Override
    public List<Program> getEvents() {
        return new ArrayList<Program>();
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // Other property names are ignored. REFRESH_FINISHED carries this class's toString as its
        // value and is fired only after the views have been rebound.
        if ("DEVICE_INFO_AVAILABLE".equals(pce.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindDeviceInfo(rootView);
                    AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", DeviceInfoFragment.class.toString());
                }
            });
        }
    }

    /**
     * Does nothing for a null rootView, and skips everything if the offline text or the scroll
     * view is missing. A null settings shows only the offline text.
     */
    public void bindDeviceInfo(View rootView) {
        ServerInfo info = null;
        if (rootView != null) {
            info = Enigma2Client.getInstance().settings;

            TextView tvOffline = (TextView) rootView.findViewById(R.id.textViewOffline);
            ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.scrollViewDeviceInfo);

            if (tvOffline != null && scrollview != null) {

                if (info == null) {
                    tvOffline.setVisibility(View.VISIBLE);
                    scrollview.setVisibility(View.GONE);

                } else {
                    tvOffline.setVisibility(View.GONE);
                    scrollview.setVisibility(View.VISIBLE);

                    // These labels are used without null checks, so the layout must contain every
                    // one of them whenever the scroll view exists.
                    TextView tvE2Version = (TextView) rootView.findViewById(R.id.textViewE2Version);
                    tvE2Version.setText(info.name);

                    TextView tvImageVersion = (TextView) rootView.findViewById(R.id.textViewImageVersion);
                    tvImageVersion.setText(info.host);

                    TextView tvModel = (TextView) rootView.findViewById(R.id.textViewModel);
                    tvModel.setText(info.mac);

                    TextView tvWebIfVersion = (TextView) rootView.findViewById(R.id.textViewWebIfVersion);
                    tvWebIfVersion.setText(info.ip);

                    TextView tvTuner = (TextView) rootView.findViewById(R.id.textViewTuner);
                    // Example: with two headers, the text is the count label followed by 2 and a
                    // newline, then one "key value" line per header.
                    String tunerInfo = mainActivity.getString(R.string.count) + info.headers.size() + "\n";
                    for (KeyValue kv : info.headers) {
                        StringBuilder tunerBuilder = MessageUtils.startBuilder(tunerInfo).append(kv.key).append(" ");
                        tunerInfo = MessageUtils.appendTwoStrings(tunerBuilder, kv.value, "\n");
                    }
                    tvTuner.setText(tunerInfo);

                    TextView tvHDD = (TextView) rootView.findViewById(R.id.textViewHDD);
                    // Each disk line is the type, the label, the free-space text and sizeText,
                    // ended by a newline.
                    String hddText = mainActivity.getString(R.string.count_hdd) + info.links.size() + "\n";
                    for (DiskInfo di : info.links) {
                        StringBuilder builder = MessageUtils.startBuilder(hddText);
                        builder = builder.append(di.type).append(" ").append(di.label).append(" ").append(mainActivity.getString(R.string.free_space));
                        hddText = MessageUtils.appendTwoStrings(builder, di.sizeText, "\n");
                    }
                    tvHDD.setText(hddText);

                    TextView tvNet = (TextView) rootView.findViewById(R.id.textViewNetwork);
                    // getValidRoutes is called once for the count and again for the loop. Each
                    // line reads name, IP, the netmask in parentheses, then MAC.
                    String netText = mainActivity.getString(R.string.count_net) + info.getValidRoutes().size() + "\n";
                    for (ChannelInfo ci : info.getValidRoutes()) {
                        StringBuilder builder = MessageUtils.startBuilder(netText);
                        netText = MessageUtils.appendTwoStrings(
                                builder.append(ci.name).append(" IP: ").append(ci.ip).append(" (").append(ci.netmask).append(") MAC: "),
                                ci.mac,
                                "\n");
                    }
                    tvNet.setText(netText);
                }
            }
        }
    }
}
