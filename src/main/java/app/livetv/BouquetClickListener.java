/*
 * Click handler that opens a bouquet selection sheet from the live TV fragment. Each click builds
 * a new sheet, stores it on the fragment, sets the fragment as the sheet's profile with the filter
 * key EPG_NOW_BOUQUET_SELECTED, and shows it through the main activity's fragment manager.
 */
package app.livetv;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;

public final class BouquetClickListener implements View.OnClickListener {
    public final LiveTvFragment tvFragment;

    @Override
    public final void onClick(View view) {
        LiveTvFragment fragment = tvFragment;
        BouquetSelectionSheet sheet = new BouquetSelectionSheet();
        // The show call below reads its tag through fragment.bouquetSheet, so the sheet must be
        // stored here first.
        fragment.bouquetSheet = sheet;
        sheet.profile = fragment;
        sheet.filter = "EPG_NOW_BOUQUET_SELECTED";
        sheet.show(DreamFragment.mainActivity.getSupportFragmentManager(), fragment.bouquetSheet.getTag());
    }

    public BouquetClickListener(LiveTvFragment tvFragment) {
        this.tvFragment = tvFragment;
    }
}
