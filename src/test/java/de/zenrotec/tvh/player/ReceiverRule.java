package de.zenrotec.tvh.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.enigma2.TvheadendProvider;
import app.task.TaskManager;
import stubs.receiver.ReceiverStub;

/**
 * Starts the stand-in receiver on free ports of 127.0.0.1 and points the active profile at it, as
 * the setup wizard would.
 */
public class ReceiverRule extends ExternalResource {
    public ReceiverStub receiver;
    private final boolean setupComplete;

    public ReceiverRule(boolean setupComplete) {
        this.setupComplete = setupComplete;
    }

    @Override
    protected void before() throws Throwable {
        receiver = ReceiverStub.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // Each test gets a new Application, but the app's singletons outlive it in the JVM: start
        // them again for this one, as ApplicationPlayer.onCreate does.
        AppSettings.instance = null;
        ProfilePreferences.instance = null;
        ProfilePreferences.prefs = null;
        TaskManager.instance = null;
        Enigma2Client.instance = null;
        AppSettings.getInstanceWithContext(context);
        TvheadendProvider.getInstance(context);
        String http = String.valueOf(receiver.getHttpPort());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("edittext_host_internal", "127.0.0.1")
                .putString("edittext_port_internal", http)
                .putString("edittext_host_streaming", "127.0.0.1")
                .putString("edittext_port_streaming_service", http)
                .putString("edittext_port_streaming_movie", http)
                .putString("edittext_host_ftp", "127.0.0.1")
                .putString("edittext_portftp", String.valueOf(receiver.getFtpPort()))
                .putString("edittext_portssh", String.valueOf(receiver.getSshPort()))
                .putString("edittext_user_ftp", "root")
                .putString("edittext_password_ftp", "root")
                .commit();
        if (setupComplete) {
            SharedPreferences backup = context.getSharedPreferences("nobackup", Context.MODE_PRIVATE);
            backup.edit().putBoolean("setup_complete", true).commit();
        }
    }

    @Override
    protected void after() {
        receiver.stop();
    }
}
