package app.timer.edit;

import android.content.DialogInterface;

import de.zenrotec.tvh.player.R;

import java.util.List;

/**
 * Applies the profile chosen in the list: shows its display name and stores its config name as the
 * timer's extra (config_name).
 */
public class ProfileConfirmListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment2 fragment;
    public final List values;
    public final List names;

    public ProfileConfirmListener(TimerEditFragment2 fragment, List values, List names) {
        this.fragment = fragment;
        this.values = values;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // selectedPosition can outlast a shorter list, so out-of-range indexes are ignored and
        // nothing changes.
        if (values.size() > this.fragment.selectedPosition && names.size() > this.fragment.selectedPosition) {
            String m = (String) values.get(this.fragment.selectedPosition);
            String n = (String) names.get(this.fragment.selectedPosition);
            this.fragment.findTextView(R.id.textViewLocation).setText(n);
            this.fragment.getTimer().extra = m;
        }

    }
}
