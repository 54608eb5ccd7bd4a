/*
 * Button listener that asks the owning fragment to refresh its data, whichever button is pressed.
 */
package app.dialog;

import android.content.DialogInterface;

public class RefreshClickListener implements DialogInterface.OnClickListener {
    public final DreamFragment owner;

    public RefreshClickListener(DreamFragment dreamFragment) {
        this.owner = dreamFragment;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.refreshData();
    }
}
