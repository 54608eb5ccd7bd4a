/*
 * Opens a date picker for the player's end date, prefilled by parsing the text currently in
 * nextTimeView. The picker is tagged with the end-date view id as a decimal string and gets the
 * activity as its host.
 */
package app.billing;

import android.view.View;

import app.dialog.DatePickerFragment;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

/**
 * Listener for the selection of the end date in the player
 */

public class EndDateClickListener implements View.OnClickListener {
    public final PlayerVideoActivity activity;

    public EndDateClickListener(PlayerVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final String currentString = activity.nextTimeView.getText().toString();
        DatePickerFragment picker = new DatePickerFragment();
        picker.hostActivity = activity;
        picker.setDateFromString(currentString);
        picker.show(activity.getFragmentManager(), Integer.valueOf(R.id.textViewEndDate).toString());
    }
}
