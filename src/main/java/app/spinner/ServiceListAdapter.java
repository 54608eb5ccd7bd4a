/*
 * Adapter of EPG items whose contents are filled asynchronously from a service list. The
 * constructor starts a load task that calls getPlainItems on a background thread. When the task
 * finishes, the results replace the adapter's contents on the UI thread and are also kept in the
 * public services field.
 */
package app.spinner;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import app.data.EpgItem;
import app.data.ServiceList;
import app.enigma2.AppSettings;

import java.util.List;

/**
 * Fill service list
 */

public class ServiceListAdapter extends ArrayAdapter<EpgItem> {
    public List<EpgItem> services;

    public ServiceListAdapter(Context context, int textViewResourceId, ServiceList bouquet) {
        super(context, textViewResourceId);

        new ServiceListLoadTask(this, getContext(), bouquet).execute();
    }

    public static class ServiceListLoadTask extends AsyncTask<Void, Void, Void> {
        public final ServiceListAdapter adapter;
        public final Context context;
        public ServiceList bouquet;
        public List<EpgItem> services;

        public ServiceListLoadTask(ServiceListAdapter adapter, Context context, ServiceList bouquet) {
            this.context = context;
            this.adapter = adapter;
            this.bouquet = bouquet;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            services = bouquet.getPlainItems();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ServiceListAdapter ad = adapter;
            List<EpgItem> services = this.services;

            // Clearing first means a null result leaves the adapter empty, and services is then
            // set to null as well, so readers of that field must check it.
            ad.clear();
            if (services != null)
                ad.addAll(services);
            ad.services = services;
            ad.notifyDataSetChanged();
        }
    }

}
