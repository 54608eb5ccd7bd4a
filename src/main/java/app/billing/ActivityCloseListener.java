/*
 * Dialog click handler that, whichever button is pressed, asks the shared settings object to open
 * the premium link using the held activity.
 */
package app.billing;

import android.content.DialogInterface;

import app.enigma2.AppSettings;

public final class ActivityCloseListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ActivityCloseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppSettings.getInstanceWithContext(this.activity).openPremiumLink(this.activity);
    }
}
