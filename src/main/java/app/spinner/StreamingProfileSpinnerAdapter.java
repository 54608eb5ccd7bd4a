/*
 * Spinner adapter for streaming profile values, optionally starting with a fixed "htsp" entry. The
 * constructor starts a task that fetches a NameValue list from the Enigma2Client singleton in the
 * background. On the UI thread, each value is appended as an item, the full pairs are stored in
 * profiles, and a property event announces that the data is available.
 */
package app.spinner;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.api.json.handlers.NameValue;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

import java.util.ArrayList;
import java.util.List;

public class StreamingProfileSpinnerAdapter extends ArrayAdapter {

    /**
     * Holds the NameValue pairs from the last load; when defaultLabel is set, adapter positions
     * are one higher than the matching index in this list.
     */
    public ArrayList<NameValue> profiles = new ArrayList<NameValue>();
    public final String defaultLabel;
    public final Context context;

    public StreamingProfileSpinnerAdapter(Spinner spinner, Context context, int textViewResourceId, boolean preSet) {
        super(context, textViewResourceId);
        this.context = context;

        if (preSet) {
            defaultLabel = "htsp";
            add("htsp");
        } else
            defaultLabel = null;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        new StreamingProfileLoadTask(this, context).execute();
    }

    @Override
    public Object getItem(int position) {
        // Negative or too-large positions return an empty string instead of reaching the
        // superclass.
        if (position < getCount() && position >= 0)
            return (String) super.getItem(position);

        return "";
    }

    public static class StreamingProfileLoadTask extends AsyncTask<Void, Void, Void> {
        public final StreamingProfileSpinnerAdapter adapter;
        public List<NameValue> profiles;

        public StreamingProfileLoadTask(StreamingProfileSpinnerAdapter adapter, Context context) {
            this.adapter = adapter;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            profiles = Enigma2Client.getInstance().emptyList();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            StreamingProfileSpinnerAdapter ad = adapter;
            List<NameValue> profiles = this.profiles;

            // A null result leaves profiles empty, but the event below still fires, so listeners
            // run even when nothing was loaded.
            ad.profiles.clear();

            if (profiles != null) {
                for (NameValue nv : profiles) {
                    ad.add(nv.value);
                }
                ad.profiles.addAll(profiles);
            }

            AppSettings.getInstanceWithContext(ad.context).firePropertyChange("SPINNER_STREAMINGPROFILES_AVAILABLE", "");
        }
    }
}
