/*
 * Shows the premium-only notice for autotimers on the given activity using the app's dialog theme.
 * Buy now is handled by a MainActivityActionListener for that activity, and buy later by a shared
 * listener instance.
 */
package app.billing;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.tvh.player.R;

public final class PremiumDialog implements Runnable {
    public final MainActivity activity;

    public PremiumDialog(MainActivity mainActivityPlayer) {
        this.activity = mainActivityPlayer;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
        builder.setTitle(R.string.only_premium_title);
        builder.setMessage(R.string.premium_available_msg_autotimer);
        builder.setPositiveButton(R.string.buy_now, new MainActivityActionListener(mainActivity));
        builder.setNegativeButton(R.string.buy_later, MainPlayerDialogClickListener.instance);
        AlertDialog alertDialog = builder.create();
        // Any exception from show is swallowed, so running this never throws out of run.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }
}
