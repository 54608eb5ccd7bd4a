/*
 * Builds and shows a dialog for writing a support request. It inflates a layout containing a text
 * field, connects the send button to a ContactSubmitListener that receives the field, the activity
 * and the listener, and connects the cancel button to a CancelClickListener. All the work happens
 * in run; because it creates views, run has to execute on the UI thread.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public final class ContactSupportTask implements Runnable
{
    public final Activity activity;
    public final ContactTask listener;

    public ContactSupportTask(Activity activity, ContactTask listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        final Activity activity = this.activity;
        ContactTask listener = this.listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
        // Inflated without a parent, because the dialog takes the view through setView.
        View v = activity.getLayoutInflater()
                .inflate(R.layout.fragment_dialog_contactsupport, null);

        builder.setView(v);

        EditText text = v.findViewById(R.id.editTextSupportText);
        builder.setTitle(R.string.contact_support_title_dialog);

        builder.setMessage(R.string.contact_support_title);
        // The EditText itself is handed over, not its current text, so nothing the user types is
        // captured at this point.
        builder.setPositiveButton(R.string.contact_support_send, new ContactSubmitListener(text, activity, listener));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener());

        Dialog dialog = builder.create();

        // Any exception from showing the dialog is caught and is not passed on.
        try
        {
            dialog.show();
        } catch (Exception e)
        {
        }
    }
}
