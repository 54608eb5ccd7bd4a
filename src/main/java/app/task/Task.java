/*
 * Base of all queued work items. Each task has a name, a priority, a success flag and a message.
 * It also has two empty hooks: execute for UI work with an activity, and onFinish for work with a
 * plain context. Subclasses override the hook they need, and whoever runs the task sets the flag
 * and message before a hook reads them. Shared helpers show an error dialog with a support button,
 * and show short notices as either a snackbar task or a toast.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.billing.MainActivity;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;
import app.util.MessageUtils;

public abstract class Task {

    public final String name;
    /**
     * The flag starts false and the message starts empty, so a task that is never marked counts as
     * failed.
     */
    public boolean successful = false;
    public String message = "";
    public final Priority priority;

    public Task(final String name, final Priority priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void execute(final Activity context) {

    }

    public void onFinish(final Context context) {

    }

    public void showDialog(final Context context, String title, String message, final String details) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppSettings.getInstanceWithContext(context).getAlertDialogTheme());
        builder.setTitle(title);
        // With non-null details, the dialog text becomes the message, a newline, "Details: " and
        // then the details.
        if (details != null) {
            builder.setMessage(message + "\nDetails: " + details);
        } else {
            builder.setMessage(message);
        }

        builder.setPositiveButton(context.getString(R.string.ok), null);
        builder.setNeutralButton(R.string.menu_support, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The support button queues a contact task with no subject and no activity,
                // carrying only the details.
                TaskManager.getInstanceForContext(context).addTask(new ContactTask("Contact", Priority.NORMAL_BEFORE, null, details, null));
            }
        });

        AlertDialog alert = builder.create();

        // Failures while showing the dialog are swallowed.
        try {
            alert.show();
        } catch (Exception e) {

        }
    }

    public void showToast(Activity l, String message) {
        // -1 selects the default long toast duration.
        showNotice(l, message, null, null, -1);
    }

    public void showToastWithDuration(Activity l, String message, int duration) {
        showNotice(l, message, null, null, duration);
    }

    public void showNotice(Activity l, String message, String cacheId, String action, int duration) {

        // A snackbar is queued when the main activity shows a fragment view, otherwise a toast is shown
        if (l != null && l instanceof MainActivity) {
            MainActivity main = (MainActivity) l;

            if (main.getCurrentFragment() != null && main.getCurrentFragment().getView() != null) {
                if (!AppSettings.getInstance().dreamPlayerAlt) {
                    // Apostrophes are removed from the text before queuing. The snackbar replaces
                    // the toast, hence the return.
                    TaskManager.getInstance(l).addTask(new SnackbarTask(MessageUtils.appendRandomUuid(MessageUtils.startBuilder("Snackbar ")), Priority.NORMAL, message.replace("'", ""), main.getCurrentFragment().getView(), null, null));
                    return;
                }
            }
        }

        int d = Toast.LENGTH_LONG;

        // Any value other than -1 is passed straight to Toast.makeText as the duration.
        if (duration != -1) {
            d = duration;
        }

        try {
            Toast toast = Toast.makeText(l, message, d);
            toast.show();
        } catch (Exception e) {
        }
    }

    public enum Priority {
        REALTIME,
        HIGH,
        NORMAL_BEFORE,
        NORMAL,
        BACKGROUND,
        BACKGROUND_MOVE,
        BACKGROUND_CUSTOM,
        BACKGROUND_PARALLEL;

        private Priority() {
        }
    }
}
