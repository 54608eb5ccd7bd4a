/*
 * Dialog asking for a local download directory, prefilled from the custom_download_path
 * preference. On OK the typed path is saved back to that preference; then, if folderPath is not
 * empty, its last segment names the folder to download and, when the directory passes
 * checkFolderWritable, a LocalDownloadTask is queued with targetName and targetSize, otherwise an
 * access error dialog is shown. folderPath and host must be set before OK is pressed, since both
 * are used without a null check.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.task.LocalDownloadTask;
import app.task.Task;
import app.task.TaskManager;

import java.text.MessageFormat;

public class CustomFolderDialog extends ActivityDialogFragment {

    public String targetName;
    public Long targetSize;
    public String folderPath;
    /**
     * Activity used for the writable check, to queue the task and to build the error dialog.
     */
    public MainActivity host;


    public CustomFolderDialog() {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
        View dialogView = inflater.inflate(R.layout.fragment_dialog_customfolder, null);

        final EditText editText = dialogView.findViewById(R.id.editTextNewName);

        editText.setText(ProfilePreferences.getInstance().getStringPref("custom_download_path", ""));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(), AppSettings.getInstanceWithContext(this.getHostActivity()).getAlertDialogTheme()).setTitle(R.string.custom_folder_name).setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String path = editText.getText().toString();

                        // Saved before the writable check, so even a rejected path is offered
                        // again next time.
                        ProfilePreferences.getInstance().setStringPref("custom_download_path", path);
                        // With an empty folderPath nothing is queued and no error is shown.
                        if (folderPath.length() > 0) {

                                String folderName = folderPath;
                                // Keeps the text after the last slash, e.g. "/hdd/movie/Show"
                                // gives "Show"; a trailing slash gives an empty name.
                                if (folderName.contains("/"))
                                    folderName = folderName.substring(folderName.lastIndexOf("/") + 1);

                                if (AppSettings.getInstanceWithContext(host).checkFolderWritable(path)) {
                                    TaskManager.getInstance(host).addTask(new LocalDownloadTask("Download " + folderName, Task.Priority.BACKGROUND, folderName, path, targetName, targetSize, null));
                                } else {
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(host, AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());
                                        builder.setTitle(R.string.folder_access_error_title);
                                        // The app's Android/data folder is passed as the first
                                        // format argument of the error text.
                                        builder.setMessage(MessageFormat.format(getString(R.string.folder_access_error_msg), "Android/data/" + getHostActivity().getApplication().getPackageName()));
                                        builder.setNegativeButton(R.string.close, null);
                                        Dialog dial = builder.create();
                                        // A failure showing the error dialog is ignored.
                                        try {
                                            dial.show();
                                        } catch (Exception e) {
                                        }
                                    }
                                }


                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel was clicked
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

}
