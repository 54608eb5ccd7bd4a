/*
 * On click, opens a new bouquet selection sheet with the fragment as its profile and the
 * EPG_NOW_BOUQUET_SELECTED filter, shown through the main activity's fragment manager.
 */
package app.epg.now;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;

public final class BouquetClickListener implements View.OnClickListener {
    public final EpgNowFragment fragment;

    public void onClick(View v) {
        EpgNowFragment f = this.fragment;
        f.getClass();
        BouquetSelectionSheet b = new BouquetSelectionSheet();
        f.bouquetDialog = b;
        b.profile = f;
        f.bouquetDialog.filter = "EPG_NOW_BOUQUET_SELECTED";
        // Exceptions from show are swallowed, and the new sheet stays stored on the fragment.
        try {
            f.bouquetDialog.show(DreamFragment.mainActivity.getSupportFragmentManager(), f.bouquetDialog.getTag());
        } catch (Exception e) {
        }
    }

    public BouquetClickListener(EpgNowFragment fragment) {
        this.fragment = fragment;
    }
}
