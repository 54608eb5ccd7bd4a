/*
 * Restarts the background service with requests to update EPG and movie links, plus a flag named
 * after the service list's group. The running instance is stopped before the new intent is sent.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import de.zenrotec.dreamepg.BackgroundService;

import app.data.ServiceList;
import app.enigma2.AppSettings;

public class ServiceRestartListener implements DialogInterface.OnClickListener {
    public final DreamFragment owner;
    public final ServiceList options;

    public ServiceRestartListener(DreamFragment dreamFragment, app.data.ServiceList serviceList) {
        this.owner = dreamFragment;
        this.options = serviceList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The intent carries three boolean extras, and the third uses the group name of options as
        // its key.
        Intent nextIntent = new Intent(owner.mainActivity, BackgroundService.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nextIntent.putExtra("UPDATE_EPG", true);
        nextIntent.putExtra("UPDATE_MOVIELINK", true);
        nextIntent.putExtra(options.groupName, true);

        // Stops any running instance first, so the start below begins a new run that carries the
        // new extras.
        owner.mainActivity.stopService(new Intent(owner.mainActivity, BackgroundService.class));

        AppSettings.getInstanceWithContext(owner.mainActivity);
        Context context = owner.mainActivity;
        // From API 26 on, background services have to be started as foreground services
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(nextIntent);
        } else {
            context.startService(nextIntent);
        }
    }
}
