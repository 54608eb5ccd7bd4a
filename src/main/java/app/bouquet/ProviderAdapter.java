/*
 * Lists the providers for either radio or TV services from a database cursor, narrowed by a text
 * filter. setFilter starts a ProviderLoadTask only while the loading flag is clear. A finishing
 * task compares its own filter with the adapter's latest one and loads again if they differ;
 * otherwise it clears the flag. An unfiltered load with no rows queues a ProviderReloadTask and
 * fires PROVIDER_WAIT, and any other finished load fires PROVIDER_INFO_AVAILABLE with its filter.
 */
package app.bouquet;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Marker;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;
import app.task.ProviderReloadTask;
import app.task.Task.Priority;
import app.task.TaskManager;

/**
 * ListAdapter für Provider
 */
public class ProviderAdapter extends EpgCursorAdapter {

	public String filter;
	public final boolean radioMode;
	public final Context context2;
	public ProviderLoadTask task;
	/**
	 * Set while the constructor's load runs and cleared when a load finishes with the current
	 * filter; setFilter starts a task only while it is false.
	 */
	public boolean loading;

	/**
	 * Konstruktor
	 */
	public ProviderAdapter(final Context context, final int layout, final Activity activity, final DreamFragment handler, final ListView lv, final boolean radioMode, final PageController pageController,
			final int pageControllerHashId) {
		super(context, layout, null, new String[] {}, new int[] {}, 0, activity, handler, lv, pageController, pageControllerHashId);

		filter = "";
		loading = false;
		context2 = context;
		this.radioMode = radioMode;

		// The first load runs with the empty filter.
		task = new ProviderLoadTask(this, context, radioMode, filter);
		loading = true;
		task.execute();
	}

	@Override
	public Cursor queryCursor() {
		final AppSettings settings = AppSettings.getInstanceWithContext(context2);
		return settings.database.queryProviders(false, radioMode, ProfilePreferences.initialize(context2).getActiveProfileIfOther(), filter, null);
	}

	@Override
	public void bindView(final View v, final Context context, final Cursor c) {
		super.bindView(v, context, c);

		final CheckRowHolder holder = (CheckRowHolder) getViewHolder(v, c);
		final EpgItem item = (EpgItem) readEvent(c, holder);
		updateItemBackground(v, item);

		// Shows the title column, and a null provider name shows as an empty row.
		String r = c.getString(holder.iconResId);
		if (r == null) {
			r = "";
		}
		holder.title.setText(r);
	}

	@Override
	public void setFilter(final String inString) {
		filter = inString;
		// While the first load runs, setFilter("ab") only stores the filter. When that load ends
		// with the empty filter, it sees the mismatch and loads "ab".
		if (!loading) {
			task = new ProviderLoadTask(this, context2, radioMode, inString);
			task.execute();
		}
	}

	@Override
	public Program readEvent(final Cursor c, final Marker info) {
		final EpgItem event = new EpgItem();

		// Without a holder the columns are looked up by name. The holder path uses the indices
		// from createItemInfo: iconResId for title, labelResId for ref and stateFlag for _id. The
		// numeric _id ends up in title as text, for example "17".
		if (info == null) {
			event.setServiceName(c.getString(c.getColumnIndex("title")));
			event.setServiceRef(c.getString(c.getColumnIndex("ref")));
			event.title = "" + c.getInt(c.getColumnIndex("_id"));
		} else {

			final CheckRowHolder holder = (CheckRowHolder) info;
			event.setServiceName(c.getString(holder.iconResId));
			event.setServiceRef(c.getString(holder.labelResId));
			event.title = "" + c.getInt(holder.stateFlag);
		}

		return event;
	}

	@Override
	public Marker createItemInfo(final Cursor c, final View v) {
		final CheckRowHolder holder = new CheckRowHolder();

		if (v != null) {
			holder.title = (TextView) v.findViewById(R.id.text1);
		}

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
		holder.iconResId = c.getColumnIndexOrThrow("title");
		holder.labelResId = c.getColumnIndexOrThrow("ref");
		holder.stateFlag = c.getColumnIndexOrThrow("_id");

		return holder;
	}

	public static class ProviderLoadTask extends AsyncTask<Void, Void, Void> {
		public final ProviderAdapter parent;
		public Cursor c;
		public final String filter;

		public ProviderLoadTask(final ProviderAdapter parent, final Context context, final boolean useOwnProv, final String filter) {
			this.parent = parent;
			this.filter = filter;
		}

		@Override
		public Void doInBackground(final Void... params) {
			c = parent.queryCursor();
			return null;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onPostExecute(final Void result) {
			// A null cursor keeps the current one, and exceptions from changeCursor are ignored;
			// the list is notified in either case.
			if (c != null) {
				try {
					parent.changeCursor(c);
				} catch (final Exception e) {
				}
			}
			parent.notifyDataSetChanged();

			// The filter changed during this load, so another load starts with the latest filter
			// and loading is left unchanged.
			if (!parent.filter.equals(filter)) {
				parent.task = new ProviderLoadTask(parent, parent.context2, parent.radioMode, parent.filter);
				parent.task.execute();
			} else {
				parent.loading = false;
			}
			// Keine Provider vorhanden -> Info anfordern
			if (filter.length() == 0 && (c == null || c.getCount() == 0)) {
				// Only an empty result for the empty filter counts as missing data, so a filter
				// with no matches fires PROVIDER_INFO_AVAILABLE like a normal result. This check
				// runs after every finished load, including one superseded by a newer filter.
				AppSettings.log("Empty provider data. Need to get new", false, false, false);
				AppSettings.getInstanceWithContext(parent.context2).firePropertyChange("PROVIDER_WAIT", null);
				final TaskManager tm = TaskManager.getInstance(parent.activity);
				tm.addTask(new ProviderReloadTask("Prov", Priority.NORMAL));
			} else {
				AppSettings.getInstanceWithContext(parent.context2).firePropertyChange("PROVIDER_INFO_AVAILABLE", filter);
			}
		}

	}

	@Override
	public void refresh() {
		// nothing
	}
}
