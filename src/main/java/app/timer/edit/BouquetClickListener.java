/*
 * Opens the service list for the bouquet picked in a bouquet dialog by passing it to the owner's
 * showBouquetDialog, then closes the bouquet dialog.
 */
package app.timer.edit;

import android.content.DialogInterface;

import app.data.ServiceList;
import app.spinner.BouquetListAdapter;

public class BouquetClickListener implements DialogInterface.OnClickListener {
    public final BasePathDialog owner;
    public final BouquetListAdapter bouquetAdapter;

    public BouquetClickListener(BasePathDialog owner, BouquetListAdapter bouquetAdapter) {
        this.owner = owner;
        this.bouquetAdapter = bouquetAdapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // which indexes bouquetAdapter.channels, so the dialog must show that same list in the
        // same order; if showBouquetDialog throws, the bouquet dialog is not dismissed.
        ServiceList selected = bouquetAdapter.channels.get(which);
        try {
            owner.showBouquetDialog(selected);
            dialogInterface.dismiss();
        } catch (Exception ignored) {
        }
    }
}
