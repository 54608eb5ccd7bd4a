/*
 * Opens a help page in a browser-capable app when the help button of the connection-failure dialog
 * is pressed.
 */
package f.a.a.g3.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

public class HelpClickListener implements DialogInterface.OnClickListener {
    public final WebInterfaceWizardFragment wizard;

    public HelpClickListener(WebInterfaceWizardFragment wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The setup link is the default; when the static AppSettings.alarmsDisabled flag is set,
        // the player setup link replaces it.
        String link = this.wizard.getWizardActivity().getString(R.string.help_link_setup);
        AppSettings.getInstance();
        if (AppSettings.alarmsDisabled) {
            link = this.wizard.getWizardActivity().getString(R.string.help_link_setup_player);
        }

        // An ACTION_VIEW intent for the chosen link is started from the wizard's activity.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
        this.wizard.getWizardActivity().startActivity(intent);
    }
}
