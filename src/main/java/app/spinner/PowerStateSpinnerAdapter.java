/*
 * Builds spinner entries for the receiver power state read from ProfileSwitcher. The first entry
 * is a label naming the current state, and the rest come from a string array that matches that
 * state. It also sets the shared activeMarkerEnabled flag in ProfilePreferences, and records the
 * label and, when the receiver is on, the active profile name in static fields.
 */
package app.spinner;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.billing.ProfileSwitcher;

import java.util.Arrays;

public class PowerStateSpinnerAdapter extends ArrayAdapter<String> {
	/**
	 * Static and shared by all instances; it holds the label from the most recent construction.
	 */
	public static String currentLabel;
	public static String lastStatus;

	/**
	 * The -2 default is always overwritten by the constructor.
	 */
	public int powerState = -2;

	public PowerStateSpinnerAdapter(final Spinner sp, final Context context, final int textViewResourceId,
			final Activity activity) {
		super(context, textViewResourceId);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if (currentLabel == null) {
			currentLabel = context.getString(R.string.powerstate_standby);
		}

		powerState = ProfileSwitcher.getInstance(activity).powerState;

		// Updated only when the state is 1 (on), so it keeps its earlier value otherwise.
		if (powerState == 1) {
			lastStatus = ProfileSwitcher.getInstance(activity).activeProfileName;
		}

		String[] values;
		String power;

		// Checked first, so a set activeMarkerEnabled flag chooses the offline entries whatever
		// the state is. Otherwise 0 means standby, 1 on, 2 web interface offline, and anything
		// else offline; only states 0 and 1 clear the flag.
		if (ProfilePreferences.getInstance().activeMarkerEnabled || powerState == -1) {
			values = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
			power = getContext().getString(R.string.powerstate_offline);
			ProfilePreferences.initialize(getContext()).activeMarkerEnabled = true;
		} else if (powerState == 0) {
			values = getContext().getResources().getStringArray(R.array.powerstate_standby_values);
			power = getContext().getString(R.string.powerstate_standby);

			ProfilePreferences.initialize(getContext()).activeMarkerEnabled = false;
		} else if (powerState == 1) {
			values = getContext().getResources().getStringArray(R.array.powerstate_on_values);
			power = getContext().getString(R.string.powerstate_on);

			ProfilePreferences.initialize(getContext()).activeMarkerEnabled = false;
		} else if (powerState == 2) {
			values = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
			power = getContext().getString(R.string.powerstate_webif_offline);

			ProfilePreferences.initialize(getContext()).activeMarkerEnabled = true;
		} else {
			values = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
			power = getContext().getString(R.string.powerstate_offline);

			ProfilePreferences.initialize(getContext()).activeMarkerEnabled = true;
		}

		currentLabel = power;

		addAll(Arrays.asList(values));
		// The current-state label goes at position 0, above the action entries: for example, state
		// 0 gives the standby label followed by the standby values.
		insert(power, 0);
		notifyDataSetChanged();

	}
}
