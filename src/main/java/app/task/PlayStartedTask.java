/*
 * Shows a play-started toast when the task has succeeded; otherwise execute does nothing.
 */
package app.task;

import android.app.Activity;

import de.zenrotec.tvh.player.R;

public class PlayStartedTask extends Task {

    protected PlayStartedTask() {
        super(null, null);
    }

    @Override
    public void execute(Activity l) {
        String param = null;
        if (this.isSuccessful()) {
            showToast(l, l.getString(R.string.play_started) + ": " + param);
        }
    }

}
