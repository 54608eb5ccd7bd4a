/*
 * Shows an informational alert about movie updates when its settings preference is tapped.
 */
package app.billing;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.tvh.player.R;

/**
 * Listener for the information on movie update in the settings activity
 */
public final class MovieUpdateClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.MoviePreferenceFragment fragment;

    public MovieUpdateClickListener(SettingsActivity.MoviePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The dialog theme is taken from the app settings rather than from the builder's default.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),
                AppSettings.getInstanceWithContext(fragment.getActivity()).getAlertDialogTheme());
        builder.setTitle(R.string.movie_update_title);
        builder.setMessage(R.string.movie_update_hint);

        // A null listener on the OK button means pressing it just closes the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
        // false leaves the click unconsumed for the preference framework.
        return false;
    }
}
