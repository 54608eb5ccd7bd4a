/*
 * Stateless button handler shared through the single INSTANCE, so dialogs need not create a new
 * listener for a button whose click does nothing itself.
 */
package app.billing;

import android.content.DialogInterface;

public final class ReadStateClickListener implements DialogInterface.OnClickListener {
    public static final ReadStateClickListener INSTANCE = new ReadStateClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Only dismisses the dialog
    }
}
