package app.timer.edit;

import android.content.DialogInterface;

/**
 * Records each tap in selectedPosition; only the OK button applies it.
 */
public class ProfileSelectListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment2 fragment;

    public ProfileSelectListener(TimerEditFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.fragment.selectedPosition = which;
    }
}
