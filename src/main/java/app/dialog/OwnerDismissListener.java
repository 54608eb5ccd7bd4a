/*
 * Hides the owning fragment's refresh indicator whenever the dialog it is attached to is
 * dismissed.
 */
package app.dialog;

import android.content.DialogInterface;

public class OwnerDismissListener implements DialogInterface.OnDismissListener {
    public final DreamFragment owner;

    public OwnerDismissListener(DreamFragment dreamFragment) {
        this.owner = dreamFragment;
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        owner.hideRefreshIndicator();
    }
}
