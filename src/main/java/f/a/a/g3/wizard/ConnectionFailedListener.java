/*
 * Handles a click on a connection-failure dialog of WebInterfaceWizardFragment by opening a second
 * dialog with failure details taken from the shared Enigma2Client instance. In that dialog, close
 * just dismisses it and help opens a setup help link in a browser. The support button sends the
 * bouquet count, result flag, details text, client messages and the app log through
 * AppSettings.showSupportMessage. The three constructor values are captured when the first dialog
 * is built and are used only in the support text.
 */
package f.a.a.g3.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

import de.zenrotec.tvh.player.R;

public class ConnectionFailedListener implements DialogInterface.OnClickListener {
    public final WebInterfaceWizardFragment host;
    public final int bouquetCount;
    public final boolean result;
    public final String details;
    public ConnectionFailedListener(WebInterfaceWizardFragment host, int bouquetCount, boolean result, String details) {
        this.host = host;
        this.bouquetCount = bouquetCount;
        this.result = result;
        this.details = details;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.getInstanceWithContext(host.getWizardActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(host.getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
        alertDialogBuilder.setTitle(host.getWizardActivity().getString(R.string.connection_failed_msg) + " Details:");
        // Title and last message are read when the button is clicked, so they show whatever
        // Enigma2Client holds at that moment.
        alertDialogBuilder.setMessage(Enigma2Client.getInstance().currentTitle + " " + Enigma2Client.getInstance().lastMessage);
        alertDialogBuilder.setPositiveButton(R.string.close, null);
        alertDialogBuilder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = host.getWizardActivity().getString(R.string.help_link_setup);

                AppSettings.getInstance();
                // When AppSettings.alarmsDisabled is set, the player setup help link replaces the
                // default one.
                if (AppSettings.alarmsDisabled)
                    url = host.getWizardActivity().getString(R.string.help_link_setup_player);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                host.getWizardActivity().startActivity(i);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.getInstanceWithContext(host.getWizardActivity()).showSupportMessage("Connection", new StringBuilder("Bouquets: ").append(bouquetCount).append("\nResult: ").append(result).append(" \nDevice Error: ").append(Enigma2Client.getInstance().currentTitle).append("\n").append(details).append("\n").append(Enigma2Client.getInstance().lastMessage).append("\n").append(AppSettings.getLogText()).toString(), host.getWizardActivityOrNew());
            }
        });

        AlertDialog dialog2 = alertDialogBuilder.create();
        // If showing the dialog throws, the exception is dropped and nothing is shown.
        try {
            dialog2.show();
        } catch (Exception e) {
        }
        
    }
}
