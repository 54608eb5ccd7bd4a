/*
 * Shared dialog listener whose click handler only reads the player's static adCooldown into a
 * local, so pressing the button changes no state.
 */
package app.billing;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.MainActivityPlayer;

/**
 * Empty click listener of the MainActivityPlayer
 */
public final class MainPlayerDialogClickListener implements DialogInterface.OnClickListener {
    public static final MainPlayerDialogClickListener instance = new MainPlayerDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int scratch = MainActivityPlayer.adCooldown;
    }
}
