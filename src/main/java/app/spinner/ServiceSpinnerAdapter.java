/*
 * Spinner adapter that pairs service display names with their service references, loaded in the
 * background from one bouquet or from all bouquets. Display items and serviceIds are parallel
 * lists: each placeholder row gets an empty id, and the load task appends names and references in
 * the same order, so one position maps to both. Settings events for a bouquet selection or
 * refreshed favorites reset the list and start a new load. The loadTask field marks the one task
 * still allowed to publish results.
 */
package app.spinner;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ServiceSpinnerAdapter extends ArrayAdapter<String> implements PropertyChangeListener {
    public final Activity activity;
    public final DreamFragment selector;
    public final Spinner spinner;
    public final String firstItemLabel;

    /**
     * Indexed like the adapter items; a position without a loaded service maps to an empty string.
     */
    public List<String> serviceIds = new ArrayList<String>();

    /**
     * Written both in propertyChange and in the runnable it posts, and read when a task finishes.
     */
    private volatile ServiceLoadTask loadTask;

    public ServiceSpinnerAdapter(Spinner spinner, Activity activity, Context context, int textViewResourceId, DreamFragment selector, boolean allBouquets) {
        this(spinner, activity, context, textViewResourceId, selector, allBouquets, false, false);
    }

    public ServiceSpinnerAdapter(Spinner spinner, Activity activity, Context context, int textViewResourceId, DreamFragment selector, boolean allBouquets, boolean skipCurrent, boolean showAll) {
        super(context, textViewResourceId);

        AppSettings.getInstanceWithContext(context).addPropertyListener(this);
        this.activity = activity;
        this.selector = selector;
        this.spinner = spinner;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The first row is a label, not a service; getDropDownView passes its text when styling
        // rows.
        if (skipCurrent)
            add(firstItemLabel = activity.getString(R.string.widget_stream_current_service));
        else
            add(firstItemLabel = activity.getString(R.string.service2));

        if (showAll) {
            add(activity.getString(R.string.svcs_all));
            serviceIds.add("");
        }

        // Each placeholder row gets one empty id. With showAll and three loaded services, the
        // items are label, all, s1, s2, s3 and the ids are empty, empty, r1, r2, r3, so
        // getServiceId(2) returns r1.
        serviceIds.add("");
        loadTask = new ServiceLoadTask(this, context, selector, allBouquets);
        loadTask.execute();
    }

    @Override
    public String getItem(int position) {
        // Out-of-range positions are logged and answered with an empty string instead of reaching
        // the superclass.
        if (position < getCount())
            return super.getItem(position);

        AppSettings.log("ERROR: ServiceSpinnerAdapter position: " + position + " size: " + getCount(), false, false, false);
        return "";
    }

    public String getServiceId(int position) {
        if (serviceIds.size() > position)
            return serviceIds.get(position);

        return "";
    }


    @Override
    public View getDropDownView(int position, View cnvtView,
                                ViewGroup prnt) {
        View view = super.getDropDownView(position, cnvtView, prnt);
        if (firstItemLabel != null && spinner != null)
            AppSettings.getInstanceWithContext(getContext()).styleComboItem(view, firstItemLabel, position, spinner.getSelectedItemPosition(), true);
        return view;
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName()) || "EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName()) || "FAVORITES_REFRESHED".equals(event.getPropertyName())) {
            // Nulling the field first makes any task still running discard its result in
            // onPostExecute, so services from the previous bouquet are not appended.
            loadTask = null;
            clear();
            add(getContext().getString(R.string.service2));
            // keep the ids aligned with the freshly reloaded items
            serviceIds.clear();
            serviceIds.add("");
            // The new task is started through runOnUiThread because AsyncTask must be executed
            // from the main thread. This reload uses only the selector's bouquet, whatever
            // allBouquets was in the constructor.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadTask = new ServiceLoadTask(ServiceSpinnerAdapter.this, getContext(), selector, false);
                    loadTask.execute();
                }
            });
        }
    }


    public static class ServiceLoadTask extends AsyncTask<Void, Void, Void> {
        public final List<String> ids = new ArrayList<String>();
        public final List<String> names = new ArrayList<String>();
        public final ServiceSpinnerAdapter adapter;
        public final DreamFragment selector;
        public final Context context;
        public final boolean allBouquets;

        public ServiceLoadTask(ServiceSpinnerAdapter adapter, Context context, DreamFragment selector, boolean allBouquets) {
            this.adapter = adapter;
            this.selector = selector;
            this.allBouquets = allBouquets;
            this.context = context;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            // Both branches append a name and its reference in the same iteration, which keeps the
            // two lists equal in length and order.
            if (allBouquets) {
                List<ServiceList> bouquets = AppSettings.getInstanceWithContext(context).getBouquets();
                for (ServiceList b : bouquets) {
                    // called for its side effect before reading plainItems
                    b.getShownItems();

                    for (EpgItem it : b.plainItems) {
                        names.add(it.serviceName);
                        ids.add(it.getServiceRef());
                    }

                }
            } else {
                // Without a selector or a bouquet, the lists stay empty and only the placeholder
                // rows remain.
                if (selector != null && selector.getBouquet() != null) {
                    ServiceList b = selector.getBouquet();
                    // called for its side effect before reading plainItems
                    b.getShownItems();

                    for (EpgItem it : b.plainItems) {
                        names.add(it.serviceName);
                        ids.add(it.getServiceRef());
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ServiceSpinnerAdapter a = adapter;
            // Results from a task that propertyChange has since replaced or cleared are dropped.
            if (a.loadTask != this)
                return;
            List<String> na = names;
            List<String> id = ids;

            // Ids and names are appended after the placeholders, keeping the position pairing, and
            // a property event then tells listeners the service data is available.
            a.serviceIds.addAll(id);
            a.addAll(na);

            AppSettings.getInstanceWithContext(a.getContext()).firePropertyChange("SPINNER_SERVICE_DATA_AVAILABLE", null);
        }
    }


}
