/*
 * Opens a time picker for the player's end time, prefilled by parsing the text currently in
 * nowTimeView. The picker's tag is the end-time view id as a decimal string, and the activity is
 * set as its host.
 */
package app.billing;

import android.view.View;

import app.dialog.TimePickerFragment;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

/**
 * Listener for the selection of the end time in the player
 */

public class EndTimeClickListener implements View.OnClickListener {
    public final PlayerVideoActivity activity;

    public EndTimeClickListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final String currentTime = activity.nowTimeView.getText().toString();
        TimePickerFragment picker = new TimePickerFragment();
        picker.hostActivity = activity;
        picker.parseTime(currentTime);
        picker.show(activity.getFragmentManager(), Integer.valueOf(R.id.textViewEndTime).toString());
    }
}
