/*
 * Click handler, used for the positive button of the connection error dialog, that fires
 * SHOW_PROFILE_SWITCH_DIALOG on the shared settings object through the switcher's context, leaving
 * the dialog to settings listeners.
 */
package app.billing;

import android.content.DialogInterface;

import app.enigma2.AppSettings;

/**
 * Listener class for the profile switch dialog
 */
public class ProfileSwitchDialogListener implements DialogInterface.OnClickListener {
    public final ProfileSwitcher switcher;

    public ProfileSwitchDialogListener(ProfileSwitcher switcher) {
        this.switcher = switcher;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.getInstanceWithContext(switcher.context).firePropertyChange("SHOW_PROFILE_SWITCH_DIALOG", null);
    }
}
