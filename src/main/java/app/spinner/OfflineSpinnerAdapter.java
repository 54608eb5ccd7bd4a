/*
 * Spinner adapter that lists saved profile names followed by an offline entry, and styles each
 * drop-down row against whichever entry is in use. The list is built once in the constructor from
 * the profile preferences. The drop-down view reads the preferences again on every call, so the
 * highlighted name follows later changes.
 */
package app.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;

import java.util.List;

public class OfflineSpinnerAdapter extends ArrayAdapter<String> {
    public final Context context;
    public final Spinner spinner;

    public OfflineSpinnerAdapter(Spinner spinner, Context activity, int textViewResourceId) {
        super(activity, textViewResourceId);

        this.spinner = spinner;
        this.context = activity;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The returned list is appended to before it is handed to the adapter, so it must accept
        // additions; with profiles A and B the items become A, B, then the offline title.
        List<String> offlineProfiles = ProfilePreferences.initialize(activity).getProfileNamesMarked(false);
        offlineProfiles.add(activity.getString(R.string.offline_title));
        addAll(offlineProfiles);
    }

    @Override
    public View getDropDownView(int position, View cnvtView,
                                ViewGroup prnt) {
        String activeProfile = ProfilePreferences.initialize(this.context).getActiveProfileName();
        // When the marker flag is set, the offline entry counts as active instead of the stored
        // profile name.
        if (ProfilePreferences.initialize(this.context).activeMarkerEnabled) {
            activeProfile = context.getString(R.string.offline_title);
        }

        View view = super.getDropDownView(position, cnvtView, prnt);
        if (activeProfile != null && spinner != null)
            AppSettings.getInstanceWithContext(getContext()).styleComboItem(view, activeProfile, position, spinner.getSelectedItemPosition(), false);
        return view;
    }
}
