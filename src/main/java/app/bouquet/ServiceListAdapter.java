/*
 * Shows a provider's services from the local database. Rows are either checkable and fill a shared
 * static selection map, or plain and fire SERVICE_CLICKED. Both construction and setFilter start a
 * ProviderSyncTask. In the background, when no filter is set, it replaces the stored
 * provider_services rows for the bouquet with fresh ones from Enigma2Client, then runs
 * queryCursor. On the UI thread it swaps in the cursor. If the filter changed while a task ran,
 * the finished task starts another one with the latest filter, so the list ends up matching the
 * last filter set.
 */
package app.bouquet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.EpgItem;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.database.DatabaseHelper;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceListAdapter extends EpgCursorAdapter {

    /**
     * Static, so it is shared by every instance. Keys are service refs, values are always true,
     * and a key's presence means the service is selected. It is cleared only when an adapter is
     * built with clearSelection.
     */
    public static HashMap<String, Boolean> selectedServices = new HashMap<String, Boolean>();
    public final Context context3;
    public final boolean radioMode;
    public final boolean showCheckboxes;
    /**
     * While this is empty, sync tasks load services from the receiver before querying.
     */
    public String filter = "";
    public EpgItem bouquet;
    /**
     * The most recently started task. Older tasks keep running and still deliver their cursor.
     */
    public ProviderSyncTask syncTask;

    public ServiceListAdapter(Context context, int layout, Activity activity, DreamFragment dreamFragment, ListView listView,
                              EpgItem bouquet, boolean ichFilter, boolean showCheckboxes, boolean clearSelection,
                              PageController pageController, int pagerAdapter) {
        super(context, layout, null, new String[]{}, new int[]{}, 0, activity, dreamFragment, listView, pageController, pagerAdapter);

        this.bouquet = bouquet;
        this.context3 = context;
        // The ichFilter argument becomes radioMode, which is passed to queryProviders and written
        // to the sync's radio column as 1 or 0.
        this.radioMode = ichFilter;
        this.showCheckboxes = showCheckboxes;

        if (clearSelection)
            ServiceListAdapter.selectedServices.clear();

        // The first task runs with the empty filter, so when a bouquet is given it syncs from the
        // receiver.
        syncTask = new ProviderSyncTask(this, context, bouquet, radioMode, filter);
        syncTask.execute();
    }

    @Override
    public Cursor queryCursor() {
        DatabaseHelper database = AppSettings.getInstanceWithContext(context3).database;

        // Called from doInBackground, so the query runs off the UI thread.
        return database.queryProviders(true, radioMode, ProfilePreferences.initialize(context3).getActiveProfileIfOther(), filter, bouquet);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        CheckRowHolder holder = (CheckRowHolder) getViewHolder(view, cursor);
        // The holder's cached column indexes give the service name and ref for this row.
        final EpgItem item = (EpgItem) readEvent(cursor, holder);

        updateItemBackground(view, item);

        if (showCheckboxes) {
            // Zustand Checkbox
            holder.checkBox.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
            // The checked state comes from the map, so a recycled row shows its own service's
            // state and not the previous one's.
            holder.checkBox.setChecked(selectedServices.containsKey(item.getServiceRef()));

            // Listeners are set again on every bind so they refer to the item now in this row.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Check button state
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked())
                        ServiceListAdapter.selectedServices.put(item.getServiceRef(), true);
                    else
                        ServiceListAdapter.selectedServices.remove(item.getServiceRef());
                }
            });

            // A tap on the row toggles the checkbox and the map together, like a tap on the
            // checkbox.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(true);
                        ServiceListAdapter.selectedServices.put(item.getServiceRef(), true);
                    } else {
                        holder.checkBox.setChecked(false);
                        ServiceListAdapter.selectedServices.remove(item.getServiceRef());
                    }

                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without checkboxes, a tap publishes the item through AppSettings for
                    // whichever listener handles SERVICE_CLICKED.
                    AppSettings.getInstanceWithContext(activity).firePropertyChange("SERVICE_CLICKED", item);

                }
            });
        }

        // Name
        String name = cursor.getString(holder.iconResId);
        // iconResId holds the "title" column index set in createItemInfo. A null title shows as
        // empty text.
        if (name == null)
            name = "";

        holder.title.setText(name);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Does nothing, so action bar refreshes don't query again; data changes only arrive through
     * ProviderSyncTask.
     */
    @Override
    public void refresh() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public void setFilter(String newFilter) {
        // Syncs
        this.filter = newFilter;

        // Each call starts another task. onPostExecute compares filters so a stale result is
        // followed by a fresh query.
        syncTask = new ProviderSyncTask(this, context3, bouquet, radioMode, newFilter);
        syncTask.execute();
    }

    @Override
    public Program readEvent(Cursor current, Marker h) {
        EpgItem event = new EpgItem();

        // Without a holder the columns are looked up by name on each call; with one, the cached
        // indexes are used.
        if (h == null) {
            event.setServiceName(current.getString(current.getColumnIndex("title")));
            event.setServiceRef(current.getString(current.getColumnIndex("ref")));
        } else {
            CheckRowHolder holder = (CheckRowHolder) h;

            event.setServiceName(current.getString(holder.iconResId));
            event.setServiceRef(current.getString(holder.labelResId));
        }
        return event;
    }

    @Override
    public Marker createItemInfo(Cursor current, View rowView) {
        CheckRowHolder holder = new CheckRowHolder();

        // Nur View-Stuff nötig
        if (rowView != null) {
            holder.title = (TextView) rowView.findViewById(R.id.text1);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxCheck);
        }

        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a "title" or
        // "ref" column.
        holder.iconResId = current.getColumnIndexOrThrow("title");
        holder.labelResId = current.getColumnIndexOrThrow("ref");

        return holder;
    }

    @SuppressWarnings("rawtypes")
    public static class ProviderSyncTask extends AsyncTask {
        public final ServiceListAdapter adapter;
        public final String filter;
        public final Context context;
        public Cursor cursor;
        public boolean radioMode;
        public EpgItem bouquet;

        public ProviderSyncTask(ServiceListAdapter adapter, Context context, EpgItem bouquet, boolean radioMode, String newFilter) {
            this.context = context;
            this.adapter = adapter;
            this.bouquet = bouquet;
            this.radioMode = radioMode;
            this.filter = newFilter;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object... args) {

            // The receiver is asked only when there is a bouquet and no filter. Filtered searches
            // read the rows already stored.
            if (bouquet != null && filter.length() == 0) {
                DatabaseHelper database = AppSettings.getInstanceWithContext(context).database;
                List<EpgItem> services = Enigma2Client.getInstance().getServices(this.bouquet.getServiceRef());
                int providerId2 = Integer.valueOf(this.bouquet.providerId);
                int profileId = ProfilePreferences.initialize(context).getActiveProfileIfOther();
                int radio = this.radioMode ? 1 : 0;

                // Replace the stored services of this provider for the active profile
                if (services != null && services.size() > 0) {
                    database.database.beginTransactionNonExclusive();
                    // The scope of the delete: profile 3 and provider 12 give "pid = 3 AND prov_id
                    // = 12", and profile 0 gives "pid IS NULL AND prov_id = 12".
                    String where = (profileId != 0 ? "pid = " + profileId : "pid IS NULL") + " AND prov_id = " + providerId2;
                    database.database.delete("provider_services", where, null);
                    ArrayList<ContentValues> valuesList = new ArrayList<>();
                    for (EpgItem service : services) {
                        ContentValues values = new ContentValues();
                        values.put("title", service.serviceName);
                        values.put("ref", service.getServiceRef());
                        values.put("radio", Integer.valueOf(radio));
                        // pid is left out for profile 0, so these rows match the "pid IS NULL"
                        // clause on the next sync.
                        if (profileId != 0) {
                            values.put("pid", Integer.valueOf(profileId));
                        }
                        values.put("prov_id", Integer.valueOf(providerId2));
                        valuesList.add(values);
                    }
                    for (ContentValues values : valuesList) {
                        database.database.insert("provider_services", null, values);
                    }
                    // The delete and the inserts are committed together, only when
                    // setTransactionSuccessful comes before endTransaction.
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();
                }
            }

            // Runs whether or not a sync happened, so filtered calls still get a new cursor.
            cursor = adapter.queryCursor();

            return null;
        }

        @Override
        public void onPostExecute(Object result) {

            if (cursor != null)
                try {
                    // changeCursor closes the previous cursor. Exceptions while swapping are
                    // ignored.
                    adapter.changeCursor(cursor);
                } catch (Exception e) {
                }

            adapter.notifyDataSetChanged();

            // Example: a task started with "" while the user typed "ar"; adapter.filter is now
            // "ar", so another task runs for "ar".
            if (!adapter.filter.equals(filter)) {
                adapter.syncTask = new ProviderSyncTask(adapter, adapter.context3, adapter.bouquet, adapter.radioMode, adapter.filter);
                adapter.syncTask.execute();
            }

            // Fired after every task, including ones that are followed by a newer task.
            AppSettings.getInstanceWithContext(adapter.context3).firePropertyChange("PROVIDER_SERVICES_AVAILABLE", null);
        }

    }


}
