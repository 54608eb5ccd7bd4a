/*
 * When a button of the current dialog is clicked, opens a second dialog showing the activity's
 * detail text, trimmed. It has a close button and a neutral button that passes the untrimmed text
 * to reportProblem. The first dialog is dismissed only after the new one has shown.
 */
package app.billing;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

public class DetailsDialogListener implements DialogInterface.OnClickListener {
    public final PlayerVideoActivity activity;

    public DetailsDialogListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read once and captured, so the send button reports exactly the text that was on screen.
        final String details = activity.getDetailText();
        AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
        detailsBuilder.setTitle(R.string.details);
        detailsBuilder.setMessage(details.trim());
        detailsBuilder.setPositiveButton(R.string.close, null);
        detailsBuilder.setNeutralButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.reportProblem(details);
            }
        });

        AlertDialog detailsDialog = detailsBuilder.create();
        // If show throws, the exception is swallowed and the original dialog stays open, since
        // dismiss is skipped.
        try {
            detailsDialog.show();
            dialog.dismiss();
        } catch (Exception e) {
        }
    }
}
