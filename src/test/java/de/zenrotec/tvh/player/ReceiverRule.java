/*
 * A JUnit rule that prepares and tears down the app's environment for each Robolectric test.
 * Before a test it clears the app's static singletons and caches, calls the Application's
 * onCreate, and starts a ReceiverStub on port 0 unless receiver.port is set. It then writes the
 * receiver's host and ports into the default preferences, and with setupComplete it also marks the
 * setup done and sets the movie folder. After the test it runs the main looper until the app's
 * threads go idle, stops the receiver, and fails if any thread is still busy.
 */
package de.zenrotec.tvh.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.billing.ProfileSwitcher;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.epg.single.EpgSinglePagerAdapter;
import app.livetv.LiveTvFragment;
import app.task.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import stubs.receiver.ReceiverStub;

/**
 * Starts the stand-in receiver on free ports of 127.0.0.1 and points the active profile at it, as
 * the setup wizard would. With -Dreceiver.port=N it points at a stand-in started by hand instead
 * (HTTP on N, FTP 2121, SSH 2222).
 */
public class ReceiverRule extends ExternalResource {
    /**
     * Null when receiver.port is set. Tests that read files from the receiver's root need the
     * started stub.
     */
    public ReceiverStub receiver;
    /**
     * Decides whether the setup flag and the movie folder are written.
     */
    private final boolean setupComplete;

    public ReceiverRule(boolean setupComplete) {
        this.setupComplete = setupComplete;
    }

    @Override
    protected void before() throws Throwable {
        // Robolectric makes a new Application for each test but keeps static fields: start the
        // app's singletons afresh, as a new process would.
        Application context = RuntimeEnvironment.getApplication();
        // The singletons are nulled before onCreate, so their next use builds them against this
        // test's Application.
        AppSettings.instance = null;
        ProfilePreferences.instance = null;
        ProfilePreferences.prefs = null;
        Enigma2Client.instance = null;
        TaskManager.instance = null;
        ProfileSwitcher.instance = null;
        AppSettings.autoZap = false;
        BackgroundService.dataUpdateRunning = false;
        MainActivity.fragmentStack.clear();
        LiveTvFragment.lastUpdateTimes.clear();
        EpgSinglePagerAdapter.lastBouquet = null;
        EpgSinglePagerAdapter.adapterCache.clear();
        // onCreate runs after the reset, so the app's startup sees empty statics.
        context.onCreate();
        String port = System.getProperty("receiver.port");
        // Port 0 lets the system choose free ports, so the HTTP, FTP and SSH ports are read back
        // from the stub below.
        receiver = port == null ? ReceiverStub.start(0) : null;
        String http = port != null ? port : String.valueOf(receiver.getHttpPort());
        // commit writes synchronously, so the values are in place before the test builds any
        // activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("edittext_host_internal", "127.0.0.1")
                .putString("edittext_port_internal", http)
                .putString("edittext_host_streaming", "127.0.0.1")
                .putString("edittext_port_streaming_service", http)
                .putString("edittext_port_streaming_movie", http)
                .putString("edittext_host_ftp", "127.0.0.1")
                .putString("edittext_portftp", port != null ? "2121" : String.valueOf(receiver.getFtpPort()))
                .putString("edittext_portssh", port != null ? "2222" : String.valueOf(receiver.getSshPort()))
                .putString("edittext_user_ftp", "root")
                .putString("edittext_password_ftp", "root")
                .commit();
        if (setupComplete) {
            // The flag goes to the separate nobackup preferences file, not to the default
            // preferences.
            SharedPreferences backup = context.getSharedPreferences("nobackup", Context.MODE_PRIVATE);
            backup.edit().putBoolean("setup_complete", true).commit();
            // The wizard stores the receiver's movie folder at its end.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("edittext_movie_dir", "/media/hdd/movie").commit();
        }
    }

    @Override
    protected void after() {
        // The app's threads (a recordings update, a page load, a pending profile check) end their
        // work against this test's receiver and database before the next test starts the app
        // afresh, as in one process. Their onPostExecute and posts need the main looper, so it
        // runs while they end, until none has run for half a second.
        String busy = "";
        try {
            // Stops after ten quiet rounds in a row, about half a second, or after 600 rounds,
            // about thirty seconds. Any busy round resets the quiet count to 0.
            for (int quiet = 0, i = 0; quiet < 10 && i < 600; i++) {
                // Idling first lets posted results run, which may start or finish more work before
                // the threads are checked.
                ShadowLooper.idleMainLooper();
                busy = busyThreads();
                quiet = busy.isEmpty() ? quiet + 1 : 0;
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The receiver is still stopped and the busy check still
            // runs.
            Thread.currentThread().interrupt();
        }
        // The receiver is stopped only after the wait, so threads that were still finishing did
        // not meet a closed receiver.
        if (receiver != null) {
            receiver.stop();
        }
        if (!busy.isEmpty()) {
            // busy holds only the last round's threads, so the failure lists what was still
            // running at the end.
            throw new AssertionError("The app's threads outlived the test: " + busy);
        }
    }

    /** The threads that run the app's code or hold a scheduled timer task, each with where it is. */
    private static String busyThreads() {
        // The test's own thread is skipped because it is the one running this check.
        StringBuilder busy = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                // A TimerThread counts only while TIMED_WAITING, which is its state while it waits
                // for a scheduled task. With an empty queue it waits without a timeout.
                if (thread.getKey() != Thread.currentThread() && (name.startsWith("app.") || name.startsWith("de.zenrotec.dreamepg.")
                        || name.equals("java.util.TimerThread") && thread.getKey().getState() == Thread.State.TIMED_WAITING)) {
                    busy.append(thread.getKey().getName()).append(" at ").append(frame).append("; ");
                    // Stops at the first matching frame, so each thread is listed once.
                    break;
                }
            }
        }
        return busy.toString();
    }
}
