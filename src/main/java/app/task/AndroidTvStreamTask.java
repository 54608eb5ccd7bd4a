/*
 * Reports the end of a stream sent to an Android TV device. A failed task shows an error dialog. A
 * task with a channel then announces completion and may toast what is now playing. execute reads
 * the inherited success flag, so whoever runs the task must set that flag first. The channel,
 * title, message and program are fixed at construction and exposed through getters.
 */
package app.task;

import android.app.Activity;

import app.data.EpgItem;
import app.data.Program;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class AndroidTvStreamTask extends Task {

    public final EpgItem channel;
    public final Program program;
    public final String message3;
    public final String title;
    public boolean showNowPlaying;

    public AndroidTvStreamTask(String name, Priority priority, EpgItem channel, boolean showNowPlaying, String title, String message, Program program) {
        super(name, priority);
        this.channel = channel;
        this.showNowPlaying = showNowPlaying;
        this.title = title;
        this.message3 = message;
        this.program = program;
    }

    @Override
    public void execute(Activity activity) {
        // Failure does not return early, so the finished event and the toast below still run after
        // the error dialog.
        if (!this.isSuccessful()) {
            AppSettings.getInstanceWithContext(activity).showErrorDialog(activity, activity.getString(R.string.stream_androidtv_failed_title), activity.getString(R.string.stream_androidtv_failed_msg), true);
        }

        if (channel != null) {
            AppSettings.getInstanceWithContext(activity).firePropertyChange("CONTROL_STREAM_ANDROIDTV_FINISHED", channel);
            // The now-playing lookup runs whenever a channel is set, even when showNowPlaying is
            // false; a null result skips the toast.
            final Program p = AppSettings.getInstanceWithContext(activity).database.getNowPlayingServiceEvent(channel.getServiceRef(), channel.description, activity.getString(R.string.no_details));
            if (this.showNowPlaying && p != null) {
                if (!p.live) {
                    String msg = activity.getString(R.string.now_playing_androidtv) + ": " + p.getChannelName();
                    // While the app reports itself busy, the toast names the service instead of
                    // the channel.
                    if (AppSettings.getInstanceWithContext(activity).isBusy()) {
                        msg = activity.getString(R.string.now_playing_androidtv) + ": " + p.getServiceName();
                    }
                    showToast(activity, msg);
                }
            }
        }

    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message3;
    }

    public Program getProgram() {
        return program;
    }
    public EpgItem getChannel() {
        return channel;
    }

}
