/*
 * Shows a cancelable confirmation AlertDialog whose title, message, button labels, theme, host
 * activity and callback are set through public fields before the fragment is shown. onCreateDialog
 * adds only the buttons whose label is non-null, sends each click to the matching
 * DialogActionListener method, and focuses the positive button once the dialog is shown. Every
 * dismissal also reaches the listener through onCancel, including the one that follows a button
 * click.
 */
package app.media.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

public class ConfirmDialogFragment extends DialogFragment {

    public String title;
    public String message;
    public DialogActionListener listener;
    public String neutralText;
    public String positiveText;
    public String negativeText;
    public Activity activity;
    public boolean wizardStyle = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Uses the activity field unless it is null while the fragment is attached, in which case
        // the attached activity is used; wizardStyle picks between the two dialog themes.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity == null && getActivity() != null ? getActivity() : activity, wizardStyle ? R.style.Theme_ZenroTec_Leanback_AlertDialog_Wizard : R.style.Theme_ZenroTec_Leanback_AlertDialog_Player).setTitle(title).setMessage(message).setCancelable(true);

        if (positiveText != null)
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                // The listener receives the fragment's own dialog from getDialog, not the dialog
                // argument passed to onClick.
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null)
                        listener.onPositive(getDialog());
                }
            });

        if (negativeText != null)
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null)
                        listener.onNegative(getDialog());
                }
            });

        if (neutralText != null)
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null)
                        listener.onNeutral(getDialog());
                }
            });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Focus moves to the positive button only when one was added; otherwise the dialog
                // keeps whatever focus it starts with.
                if (positiveText != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onCancel(dialog);
    }

    @Override
    public void onStart() {
        // An exception thrown by the superclass start is caught and dropped, so no Exception
        // escapes onStart.
        try {
            super.onStart();
        } catch (Exception e) {
        }
    }
}
