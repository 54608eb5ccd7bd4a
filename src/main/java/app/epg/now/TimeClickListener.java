/*
 * On click, opens a new time selection sheet with the fragment as its options target, the
 * EPG_NOW_TIME_SELECTED string and the current time label text, shown through the main activity's
 * fragment manager.
 */
package app.epg.now;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.TimeSelectionSheet;

public final class TimeClickListener implements View.OnClickListener {
    public final EpgNowFragment fragment;

    public void onClick(View v) {
        EpgNowFragment f = this.fragment;
        f.getClass();
        TimeSelectionSheet t = new TimeSelectionSheet();
        f.timeDialog = t;
        t.timeOptions = f;
        f.timeDialog.selectedTime = "EPG_NOW_TIME_SELECTED";
        f.timeDialog.label = f.timeLabel.getText();
        // Exceptions from show are swallowed, and the new sheet stays stored on the fragment.
        try {
            f.timeDialog.show(DreamFragment.mainActivity.getSupportFragmentManager(), f.timeDialog.getTag());
        } catch (Exception e) {
        }
    }

    public TimeClickListener(EpgNowFragment fragment) {
        this.fragment = fragment;
    }
}
