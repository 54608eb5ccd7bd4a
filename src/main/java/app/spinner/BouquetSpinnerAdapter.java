/*
 * Backs a bouquet spinner. The constructor can put an "all" label first, then a background task
 * reads the bouquet group names from AppSettings and appends them on the UI thread. After
 * appending, it fires "SPINNER_BQ_AVAILABLE" so that listeners can react once the names are
 * present. getItem turns an out-of-range position into an empty string, and drop-down rows are
 * styled against the spinner's current selection only when the all label exists.
 */
package app.spinner;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.enigma2.AppSettings;
import app.data.ServiceList;

import de.zenrotec.tvh.player.R;

import java.util.ArrayList;
import java.util.List;

public class BouquetSpinnerAdapter extends ArrayAdapter<String> {
	/**
	 * Null when the list was built without the leading entry; getDropDownView checks this before
	 * styling.
	 */
	public final String allLabel;
	public final Context context;
	public final Spinner spinner;

	public static class BouquetNameLoadTask extends AsyncTask<Void, Void, Void> {
		public final BouquetSpinnerAdapter adapter;
		public final Context context;

		public final List<String> names = new ArrayList<String>();

		public BouquetNameLoadTask(final BouquetSpinnerAdapter adapter, final Context context) {
			this.adapter = adapter;
			this.context = context;
		}

		@Override
		public Void doInBackground(final Void... arg0) {
			// The null check guards the loop, which fetches the bouquets a second time.
			if (AppSettings.getInstanceWithContext(context).getBouquets() != null) {
				for (final ServiceList b : AppSettings.getInstanceWithContext(context).getBouquets()) {
					names.add(b.groupName);
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(final Void result) {
			// Names are appended after the optional all label, so with includeAll the first
			// bouquet sits at position 1.
			adapter.addAll(names);
			// Fired after addAll, so listeners already see the filled list.
			AppSettings.getInstanceWithContext(adapter.context).firePropertyChange(
					"SPINNER_BQ_AVAILABLE", "");

		}

		@Override
		public void onPreExecute() {

		}

	}

	public BouquetSpinnerAdapter(final Spinner sp, final Context context, final int textViewResourceId,
			final boolean includeAll) {
		super(context, textViewResourceId);
		this.context = context;
		spinner = sp;

		if (includeAll) {
			allLabel = context.getString(R.string.bouquets);
			// Added synchronously, so it holds position 0 before the asynchronous names arrive.
			add(allLabel);
		} else {
			allLabel = null;
		}

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		(new BouquetNameLoadTask(this, context)).execute();

	}

	/**
	 * Returns the index of the given item, or 0 if it is not found.
	 */
	public int indexOfItem(final String item) {
		for (int i = 0; i < this.getCount(); i++) {
			if (this.getItem(i).equals(item)) {
				return i;
			}
		}

		// A missing item returns the same 0 as the first entry, which is the all label when
		// present.
		return 0;
	}

	@Override
	public String getItem(final int position) {
		// Out-of-range positions are logged and return an empty string instead of throwing.
		if (position >= this.getCount() || position < 0) {
			AppSettings.log("ERROR: BouquetSpinnerAdapter position: " + position + " size: " + this.getCount(), false, false, false);
			return "";
		}
		return super.getItem(position);
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		final View v = super.getDropDownView(position, convertView, parent);

		if (allLabel != null) {
			// Styling needs both the all label and a spinner to read the selected position from;
			// otherwise the default drop-down view is returned unchanged.
			if (spinner != null) {
				AppSettings.getInstanceWithContext(getContext()).styleComboItem(v, allLabel, position,
						spinner.getSelectedItemPosition(), true);
			}
		}

		return v;
	}
}
