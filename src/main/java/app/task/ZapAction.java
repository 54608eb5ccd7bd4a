/*
 * Reacts to the outcome of switching to a service. On failure, a message mentioning standby leads
 * to a confirmation dialog that queues this same task again, and any other failure shows the
 * client's last error. Each failure path then fires ACTIVE_SERVICE_INFORMATION with the service.
 * On success it fires the same event and, when showInfo is set, may show a toast with the
 * now-playing channel from the local database.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.data.EpgItem;
import app.data.Program;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import de.zenrotec.tvh.player.R;

public class ZapAction extends Task {
    public final EpgItem service;

    /**
     * Set to true by the dialog's OK button before the task is queued again, so a second standby
     * failure of the same object skips the question and shows the plain error dialog.
     */
    public boolean confirmed = false;
    /**
     * Both constructors set it to false, so on failure a dialog is always shown.
     */
    public final boolean hidden;
    public final boolean showInfo;

    public ZapAction(String name, Priority priority, EpgItem service) {
        super(name, priority);
        this.service = service;
        this.showInfo = true;
        this.hidden = false;
    }

    public ZapAction(String name, Priority priority, EpgItem service, boolean showInfo) {
        super(name, priority);
        this.service = service;
        this.showInfo = showInfo;
        this.hidden = false;
    }

    @Override
    public void execute(final Activity activity) {

        if (!successful) {
            if (!hidden) {
                // Case-insensitive match, so "Device in Standby" counts; a null message goes
                // straight to the error dialog.
                if (message != null && message.toLowerCase().contains("standby") && !confirmed) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings
                            .getInstanceWithContext(
                                    activity)
                            .getAlertDialogTheme());

                    builder.setTitle(R.string.start_device);
                    builder.setMessage(R.string.standby_msg);

                    // Set the positive button with a listener
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Re-queue the confirmed task
                            confirmed = true;
                            // The same object is queued again, so all of its fields, including
                            // confirmed, carry over into the next run.
                            TaskManager.getInstance(activity).addTask(ZapAction.this);
                        }
                    });

                    // Set the negative button (dismiss the dialog without any action)
                    builder.setNegativeButton(R.string.cancel,
                            null);

                    // Create and show the dialog
                    Dialog dialog = builder.create();
                    try {
                        dialog.show();
                    } catch (Exception ignored) {
                    }
                } else {
                    // Shows the client's last message rather than this task's message.
                    AppSettings.getInstanceWithContext(activity).showErrorDialog(activity, activity.getString(R.string.zap_failed),
                            Enigma2Client.getInstance().lastMessage, false);
                }

                // Fired after either failure dialog is built, still with the original service.
                AppSettings.getInstanceWithContext(activity).firePropertyChange("ACTIVE_SERVICE_INFORMATION", service);
            }

        } else {
            AppSettings.getInstanceWithContext(activity).firePropertyChange("ACTIVE_SERVICE_INFORMATION", service);

            if (showInfo) {
                Program p = AppSettings.getInstanceWithContext(activity).database.getNowPlayingServiceEvent(service.getServiceRef(), service.description, activity.getString(R.string.no_details));
                // The toast needs a non-live program whose channel name is present and differs
                // from "*****".
                if (p != null && !p.live && p.getChannelName() != null && !p.getChannelName().equals("*****")) {
                    // Suppressed when alarmsDisabled or dreamPlayerAlt is set.
                    if (!AppSettings.alarmsDisabled) {

                        String msg = activity.getString(R.string.now_playing_string) + ": " + p.getChannelName();
                        if (!AppSettings.dreamPlayerAlt) {
                            showToast(activity, msg);
                        }
                    }
                }
            }
        }
    }

    public EpgItem getService() {
        return service;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

}
