/*
 * On click, opens a new service selection sheet with the fragment as its profile and the
 * EPG_NOW_SERVICE_SELECTED filter, shown through the main activity's fragment manager.
 */
package app.epg.now;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.ServiceSelectionSheet;

public final class ServiceClickListener implements View.OnClickListener {
    public final EpgNowFragment fragment;

    public void onClick(View v) {
        EpgNowFragment f = this.fragment;
        f.getClass();
        ServiceSelectionSheet s = new ServiceSelectionSheet();
        f.serviceDialog = s;
        s.profile = f;
        f.serviceDialog.filter = "EPG_NOW_SERVICE_SELECTED";
        // Exceptions from show are swallowed, and the new sheet stays stored on the fragment.
        try {
            f.serviceDialog.show(DreamFragment.mainActivity.getSupportFragmentManager(), f.serviceDialog.getTag());
        } catch (Exception e) {
        }
    }

    public ServiceClickListener(EpgNowFragment fragment) {
        this.fragment = fragment;
    }
}
