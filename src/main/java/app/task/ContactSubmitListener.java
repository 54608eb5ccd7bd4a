/*
 * Handles the submit button of the support-contact dialog. A blank entry shows a notice whose OK
 * button queues a fresh contact task. Any other text is sent through TaskManager.sendSupportEmail
 * together with the original contact task.
 */
package app.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public final class ContactSubmitListener implements DialogInterface.OnClickListener {

    public final EditText input;
    public final Activity activity;
    public final ContactTask contact;

    public ContactSubmitListener(EditText input, Activity activity, ContactTask contact) {
        this.input = input;
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimming makes input of only whitespace count as empty.
        if (input.getText().toString().trim().length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
            builder.setTitle(R.string.contact_support_title_dialog);
            builder.setMessage(R.string.contact_support_missing);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The new task reuses the subject, details and attachment and takes this
                    // listener's activity. It turns includeLogs off and runs at NORMAL_BEFORE
                    // priority.
                    TaskManager.getInstance(activity).addTask(new ContactTask("Contact again", Task.Priority.NORMAL_BEFORE, contact.subject, contact.details, activity, contact.attachment, false));
                }
            });

            AlertDialog alert = builder.create();
            // Exceptions from show are swallowed, so a dialog that cannot be shown is dropped
            // silently.
            try {
                alert.show();
            } catch (Exception e) {
            }

            return;
        }

        TaskManager.sendSupportEmail(contact, activity, input.getText().toString());
    }

}
