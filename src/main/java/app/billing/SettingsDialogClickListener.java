/*
 * Restarts the whole app from the admin settings screen when any button of the attached dialog is
 * pressed; which button is pressed is ignored.
 */
package app.billing;

import android.content.DialogInterface;

import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.SettingsActivity;

/**
 * Listener that restarts the app from the settings activity
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity.AdminPreferenceFragment fragment;

    public SettingsDialogClickListener(SettingsActivity.AdminPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppSettings.restartApp(fragment.getActivity());
    }
}
