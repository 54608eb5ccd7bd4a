/*
 * Shared stateless click listener that only cancels the dialog it is attached to, used through the
 * single INSTANCE.
 */
package app.dialog2;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int defaultInt) {
        final int DEFAULT_VALUE = TimerConflictDialog.DEFAULT_VALUE;

        dialog.cancel();
    }
}
