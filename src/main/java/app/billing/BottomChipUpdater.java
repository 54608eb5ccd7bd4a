/*
 * Fills the bottom chip with the text of a property change and makes it visible. Tapping the chip
 * calls handleBack on the activity. As a Runnable it does its work only when run is called,
 * reading the chip from the activity's current layout at that moment.
 */
package app.billing;

import android.view.View;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;

/**
 * Shows the bottom chip with the event's text. Tapping it goes back one step, which closes the
 * open virtual movie folder.
 */
public final class BottomChipUpdater implements Runnable {
    public final MainActivity activity;
    public final PropertyChangeEvent event;

    public BottomChipUpdater(MainActivity activity, PropertyChangeEvent event) {
        this.activity = activity;
        this.event = event;
    }

    @Override
    public final void run() {
        TextView chip = (TextView) activity.findViewById(R.id.bottomChip);
        // If the current layout has no chip, nothing is shown.
        if (chip == null) {
            return;
        }
        // String.valueOf shows the text "null" when the event carries a null new value.
        chip.setText(String.valueOf(event.getNewValue()));
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBack();
            }
        });
        chip.setVisibility(View.VISIBLE);
        // Brought to the front so that it is drawn above sibling views that overlap it.
        chip.bringToFront();
    }
}
