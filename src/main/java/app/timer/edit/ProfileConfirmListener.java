package app.timer.edit;

import android.content.DialogInterface;

import de.zenrotec.tvh.player.R;

import java.util.List;

/**
 * Applies the profile chosen in the list: shows its display name and stores its config name as the
 * timer's sourceUri.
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
        // selectedIndex can outlast a shorter list, so out-of-range indexes are ignored and
        // nothing changes.
        if (values.size() > this.fragment.selectedIndex && names.size() > this.fragment.selectedIndex) {
            String m = (String) values.get(this.fragment.selectedIndex);
            String n = (String) names.get(this.fragment.selectedIndex);
            this.fragment.findTextView(R.id.textViewLocation).setText(n);
            this.fragment.getTimer().sourceUri = m;
        }

    }
}
