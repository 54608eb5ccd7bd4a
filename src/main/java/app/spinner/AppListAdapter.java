/*
 * Lists Preference2 entries as rows that show a name, an installed or not-installed label, and a
 * coloured or grey launcher icon, all chosen by each entry's cached flag. The two count methods
 * scan the adapter's current contents, so they reflect both the constructor's entries and any
 * items added later.
 */
package app.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.data.Preference2;

import de.zenrotec.tvh.player.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<Preference2> {

	public AppListAdapter(final Context context, final int textViewResourceId,
			final List<Preference2> objects) {
		super(context, textViewResourceId);
		// Entries are added through addAll, so the adapter holds them in its own list rather than
		// keeping the caller's list.
		addAll(objects);
	}

	/**
	 * Counts the installed entries.
	 */
	public int countInstalled() {
		int c = 0;
		for (int i = 0; i < getCount(); i++) {
			final Preference2 ip = getItem(i);
			// The cached flag counted here is the same one that getView shows as the installed
			// label.
			if (ip.cached) {
				c++;
			}
		}

		return c;
	}

	public int countSelectedItems() {
		int c = 0;
		for (int i = 0; i < getCount(); i++) {
			final Preference2 ip = getItem(i);
			if (ip.enabled) {
				c++;
			}
		}

		return c;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final LayoutInflater li = LayoutInflater.from(getContext());
		// convertView is ignored and a new row is inflated on every call, so no state carries over
		// from a recycled row.
		convertView = li.inflate(R.layout.listitem_devices_app, parent, false);

		final TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
		final ImageButton image = (ImageButton) convertView.findViewById(R.id.imageButtonLogo);

		final String capital = getItem(position).type;

		String stext;

		if (getItem(position).cached) {
			stext = getContext().getString(R.string.installed);
			image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher_tv));
		} else {
			stext = getContext().getString(R.string.notinstalled);
			image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher_grey));
		}

		// Example: type "Living room" on a cached entry shows "Living room", then "(installed
		// text)" on a second line; a null or empty type shows only the status text.
		if (capital != null && capital.length() != 0) {
			deviceName.setText(capital + "\n" + "(" + stext + ")");
		} else {
			deviceName.setText(stext);
		}

		return convertView;

	}

}
