/*
 * Opens the recording locations dialog from its settings preference, setting the fragment's
 * activity as host before show. Returns false so the click is not reported as consumed.
 */
package app.billing;

import android.app.FragmentManager;
import android.preference.Preference;

import app.dialog2.LocationsDialog;
import de.zenrotec.dreamepg.SettingsActivity;

/**
 * Listener for the recording path dialog in the settings activity
 */
public final class RecordingPathClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.MoviePreferenceFragment fragment;

    public RecordingPathClickListener(SettingsActivity.MoviePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        FragmentManager fm = fragment.getFragmentManager();

        LocationsDialog dialog = new LocationsDialog();
        dialog.hostActivity = fragment.getActivity();
        // The fixed tag lets the fragment manager find this dialog again by name.
        dialog.show(fm, "fragment_recordingpath_dialog");

        return false;
    }
}
