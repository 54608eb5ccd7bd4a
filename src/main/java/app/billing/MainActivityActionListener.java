/*
 * Dialog button handler that starts the premium purchase flow on the main activity, whatever
 * button index it is called with.
 */
package app.billing;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.MainActivityPlayer;

public final class MainActivityActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainActivityActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startPremiumPurchase();
    }
}
