/*
 * Lists device Preference2 entries with the enabled ones first, and lets the user toggle each
 * entry's enabled flag through a checkbox in its row. The checkbox writes straight into the
 * Preference2 object, so countSelected and any other holder of the same objects see the change
 * with no separate save step.
 */
package app.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.data.Preference2;

import de.zenrotec.tvh.player.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<Preference2> {

	public DeviceListAdapter(final Context context, final int textViewResourceId,
			final List<Preference2> objects) {
		super(context, textViewResourceId);

		// Add activated devices to top
		final List<Preference2> addedViews = new ArrayList<Preference2>();

		// Two passes keep the original order within each group: for example, [A off, B on, C off,
		// D on] becomes [B, D, A, C].
		for (final Preference2 s : objects) {
			if (s.enabled) {
				addedViews.add(s);
			}
		}

		for (final Preference2 s : objects) {
			if (!s.enabled) {
				addedViews.add(s);
			}
		}

		addAll(addedViews);

	}

	/**
	 * Counts the enabled devices.
	 */
	public int countSelected() {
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
		// A fresh row is inflated on every call, so a listener attached to an earlier row is never
		// left on a reused checkbox.
		convertView = li.inflate(R.layout.listitem_devices, parent, false);

		final TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
		final TextView deviceIP = (TextView) convertView.findViewById(R.id.deviceIP);

		// When a type name is present, it becomes the title and value shows below it; otherwise
		// value is the title and the second line is hidden.
		if (getItem(position).type != null && getItem(position).type.length() != 0) {
			deviceName.setText(getItem(position).type);
			deviceIP.setText(getItem(position).value);
			deviceIP.setVisibility(View.VISIBLE);
		} else {
			deviceName.setText(getItem(position).value);
			deviceIP.setVisibility(View.GONE);
		}

		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceEnabled);
		// setChecked runs before the listener is attached, so filling in the row does not write
		// back into the item.
		cb.setChecked(getItem(position).enabled);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The item is looked up by the captured position when the click happens, so the
				// flag is set on whatever entry sits at that position then.
				getItem(position).enabled = isChecked;
			}

		});

		return convertView;

	}

}
