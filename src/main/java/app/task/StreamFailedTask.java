/*
 * Reports a failed stream. If the task was not successful, an error dialog shows the client's last
 * message. In every case a stream-finished event then fires with a null payload. The stream name,
 * URL, retry flag and program are kept for getters and are not used by execute.
 */
package app.task;

import android.app.Activity;

import app.data.Program;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import de.zenrotec.tvh.player.R;

public class StreamFailedTask extends Task {

    public final String streamName;
    public final Program program;
    public boolean retryEnabled;
    public String url;

    public StreamFailedTask(String name, Priority priority, String streamName, boolean retryEnabled, String url, Program program) {
        super(name, priority);
        this.streamName = streamName;
        this.retryEnabled = retryEnabled;
        this.url = url;
        this.program = program;
    }

    @Override
    public void execute(Activity l) {

        if (!this.isSuccessful()) {
            AppSettings.getInstanceWithContext(l).showErrorDialog(l, l.getString(R.string.stream_failed), Enigma2Client.getInstance().lastMessage, true);
        }

        // Unlike NowPlayingTask, no channel is passed with this event.
        AppSettings.getInstanceWithContext(l).firePropertyChange("CONTROL_STREAM_FINISHED", null);

    }

    public Program getProgram() {
        return program;
    }
    public String getStreamName() {
        return streamName;
    }
    public String getUrl() {
        return url;
    }
    public boolean getRetryEnabled() {
        return retryEnabled;
    }

}
