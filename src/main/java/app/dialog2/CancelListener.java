/*
 * Shared stateless click listener whose only effect is cancelling the dialog it belongs to;
 * PiconUpdateDialog uses it for Cancel.
 */
package app.dialog2;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    public static final CancelListener INSTANCE = new CancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int defaultInt) {
        final int NONE = PiconUpdateDialog.NONE;

        dialog.cancel();
    }
}
