/*
 * Click handler that opens a service selection sheet from the live TV fragment. Each click creates
 * a new sheet, stores it in the fragment's serviceSheet field, sets the fragment as its profile
 * with the filter key EPG_NOW_SERVICE_SELECTED, and shows it through the main activity's fragment
 * manager.
 */
package app.livetv;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.ServiceSelectionSheet;

public final class EpgNowServiceClickListener implements View.OnClickListener {
    public final LiveTvFragment tvFragment;

    @Override
    public final void onClick(View view) {
        LiveTvFragment fragment = tvFragment;
        ServiceSelectionSheet sheet = new ServiceSelectionSheet();
        // The show call reads its tag back through fragment.serviceSheet, so the assignment must
        // come first.
        fragment.serviceSheet = sheet;
        sheet.profile = fragment;
        sheet.filter = "EPG_NOW_SERVICE_SELECTED";
        sheet.show(DreamFragment.mainActivity.getSupportFragmentManager(), fragment.serviceSheet.getTag());
    }

    public EpgNowServiceClickListener(LiveTvFragment tvFragment) {
        this.tvFragment = tvFragment;
    }
}
