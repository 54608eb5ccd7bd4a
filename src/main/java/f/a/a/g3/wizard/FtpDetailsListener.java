/*
 * Handles the Details button of the FTP check's error dialog by opening a second dialog that shows
 * Enigma2Client's last message. In that dialog, close dismisses it and help opens a setup help
 * link in a browser. The support button sends that message and the app log through
 * AppSettings.showSupportMessage.
 */
package f.a.a.g3.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

import de.zenrotec.tvh.player.R;

public class FtpDetailsListener implements DialogInterface.OnClickListener {
    public final FtpWizardPage host;

    public FtpDetailsListener(FtpWizardPage host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.getInstanceWithContext(host.getWizardActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(host.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);

        alertDialogBuilder.setTitle(host.getWizardActivity().getString(R.string.connection_failed_msg) + " Details:");
        // Read at click time from the shared client; this is the same field that FtpCheckTask's
        // error dialog shows.
        alertDialogBuilder.setMessage(Enigma2Client.getInstance().lastMessage);
        alertDialogBuilder.setPositiveButton(R.string.close, null);
        alertDialogBuilder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = host.getWizardActivity().getString(R.string.help_link_setup);

                AppSettings.getInstance();
                // When AppSettings.alarmsDisabled is set, the player setup help link is used
                // instead.
                if (AppSettings.alarmsDisabled)
                    url = host.getWizardActivity().getString(R.string.help_link_setup_player);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                host.getWizardActivity().startActivity(i);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The support text is "FTP: " plus the last message, a newline and the log text
                // from AppSettings.getLogText.
                AppSettings.getInstanceWithContext(host.getWizardActivity()).showSupportMessage("Connection", new StringBuilder("FTP: ").append(Enigma2Client.getInstance().lastMessage).append("\n").append(AppSettings.getLogText()).toString(), host.getWizardActivityOrNew());

            }
        });

        AlertDialog dialog2 = alertDialogBuilder.create();
        // If showing fails, the exception is dropped and no dialog appears.
        try {
            dialog2.show();
        } catch (Exception e) {
        }

    }
}
