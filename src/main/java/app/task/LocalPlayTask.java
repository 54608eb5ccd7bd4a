/*
 * Reports the result of starting local playback of a program. On success a toast names the
 * channel; otherwise an error dialog shows the task's message.
 */
package app.task;

import android.app.Activity;

import app.data.Program;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class LocalPlayTask extends Task {

    public final Program program;
    public Program getProgram() {
        return program;
    }
    public LocalPlayTask(String name, Priority priority, Program program) {
        super(name, priority);
        this.program = program;
    }

    @Override
    public void execute(Activity l) {
        // The success branch reads the program's channel name, so a successful task needs a
        // non-null program.
        if (this.isSuccessful()) {
            showToast(l, l.getString(R.string.play_started_local) + " " + program.getChannelName());
        } else {
            AppSettings.getInstanceWithContext(l).showErrorDialog(l, l.getString(R.string.play_failed), this.message, true);
        }

    }

}
