/*
 * Keeps vpsSwitch in step with the switch that fired. When VPS is turned on, it shows VpsDialog
 * for the owner unless the check_timer_vps preference is true, and that preference defaults to
 * false.
 */
package app.timer.edit;

import android.widget.CompoundButton;
import android.widget.Switch;

import app.billing.ProfilePreferences;
import app.dialog.DreamFragment;
import app.dialog2.VpsDialog;

public class VpsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final TimerEditFragment owner;
    public final Switch vpsSwitch;

    public VpsCheckListener(TimerEditFragment owner, Switch vpsSwitch) {
        this.owner = owner;
        this.vpsSwitch = vpsSwitch;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // When vpsSwitch is the switch that fired, it already has this state, and
            // CompoundButton.setChecked does not notify again for an unchanged state, so no loop
            // follows.
            vpsSwitch.setChecked(true);

            ProfilePreferences prefs = ProfilePreferences.initialize(DreamFragment.mainActivity);
            String key = prefs.resolveKey("check_timer_vps");
            boolean showHint = prefs.getPrefs().getBoolean(key, false);
            if (!showHint) {
                VpsDialog dialog = new VpsDialog();
                dialog.timerFragment = owner;
                dialog.hostActivity = DreamFragment.mainActivity;
                // The dialog opens on every switch-on while the preference stays false.
                dialog.show(owner.getFragmentManager(), "fragment_vps_dialog");
            }
        } else {
            vpsSwitch.setChecked(false);
        }
    }
}
