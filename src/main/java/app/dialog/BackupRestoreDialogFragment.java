/*
 * Shows a multi-choice dialog of backup or restore categories and, on OK, runs the chosen export
 * or import on a background thread pool. onCreateDialog builds the item list from AppSettings
 * flags with every item pre-checked. The positive button maps the checked positions onto flags of
 * a BackupManager and passes it, with the file name, to BackupRestoreTask. The task reads or
 * writes a file in the public Downloads folder, and onPostExecute shows the outcome. Call
 * setActivity before the dialog is created, because onCreateDialog needs activity for its theme
 * and settings.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.backup.BackupManager;
import app.backup.ExportFailedRunnable;
import app.backup.ExportStartedRunnable;
import app.enigma2.AppSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackupRestoreDialogFragment extends DialogFragment {
    /**
     * Labels in display order. Their positions are the indexes the OK handler reads from
     * selectedItems.
     */
    public List<String> menuItems = new ArrayList<>();
    /**
     * True for export, false for import. It chooses the title, the progress message, the task
     * branch and the result dialog.
     */
    public boolean isBackup = false;
    /**
     * Only read after a successful import. True shows a dialog whose dismissal restarts the app;
     * false shows a plain message with no restart.
     */
    public boolean showResultDialog = true;
    /**
     * One flag per menu item, in the same order as menuItems, updated by the multi-choice
     * listener.
     */
    public boolean[] selectedItems;
    public Activity activity;
    /**
     * Set when OK is pressed and dismissed in onPostExecute.
     */
    public ProgressDialog progressDialog;
    public AlertDialog dialog;

    public void setActivity(Activity activity) {
        // A null activity falls back to the activity held by the AppSettings singleton.
        this.activity = (activity == null ? AppSettings.getInstance().activity : activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
        // Item 0 is always the preferences entry, and the positive handler relies on this fixed
        // order.
        menuItems.add(getString(R.string.menu_settings));

        // The search request item exists only when alarms are enabled. It pushes the last item
        // from index 1 to index 2.
        if (!AppSettings.getInstanceWithContext(activity).alarmsDisabled)
            menuItems.add(getString(R.string.actionbar_searchrequest));

        // Exactly one of bouquets, favorites or locations is added as the last item, so the list
        // has two or three entries.
        if (AppSettings.getInstanceWithContext(activity).isBusy()) {
            menuItems.add(getString(R.string.bouquets));
        } else {
            if (AppSettings.getInstanceWithContext(activity).dvbPlayerActive)
                menuItems.add(getString(R.string.favorites));
            else
                menuItems.add(getString(R.string.locations));
        }

        final CharSequence[] items = new CharSequence[menuItems.size()];

        selectedItems = new boolean[menuItems.size()];

        // Copies the labels into the array and checks every item, so all categories are included
        // by default.
        int counter = 0;
        for (Iterator<String> it = menuItems.iterator(); it.hasNext(); ) {
            items[counter] = it.next();
            selectedItems[counter] = true;
            counter++;
        }

        builder.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Keeps selectedItems in step with the user's checks; the OK handler reads only
                // this array.
                selectedItems[which] = isChecked;
            }
        });

        if (isBackup)
            builder.setTitle(getString(R.string.backup_title));
        else
            builder.setTitle(getString(R.string.restore_title));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file name depends on alarmsDisabled. Backup and restore both use the
                // Downloads folder.
                String fileName = "dreamEPGBackup.bkp";
                if (AppSettings.getInstanceWithContext(activity).alarmsDisabled)
                    fileName = "dreamPlayerBackup.bkp";
                BackupManager options = new BackupManager(fileName);
                options.restorePrefs = selectedItems[0];
                // Index of the last item: 1 when alarms are disabled (two items), otherwise 2. For
                // example, with alarms enabled and isBusy true the list is settings, search
                // requests, bouquets, so iptvEnabled comes from selectedItems[2].
                int next = AppSettings.getInstanceWithContext(activity).alarmsDisabled ? 1 : 2;
                if (!AppSettings.getInstanceWithContext(activity).alarmsDisabled)
                    options.searchRequestsEnabled = selectedItems[1];

                // The busy and DVB player cases both map the last item to iptvEnabled; every other
                // case maps it to locationsEnabled.
                if (AppSettings.getInstanceWithContext(activity).isBusy()) {
                    options.iptvEnabled = selectedItems[next];
                } else {
                    if (AppSettings.getInstanceWithContext(activity).dvbPlayerActive) {
                        options.iptvEnabled = selectedItems[next];
                    } else {
                        if (AppSettings.getInstanceWithContext(activity).alarmsDisabled) {
                            options.locationsEnabled = selectedItems[1];
                        } else {
                            // Sets searchRequestsEnabled from index 1 again, the same value
                            // assigned above.
                            options.searchRequestsEnabled = selectedItems[1];
                            options.locationsEnabled = selectedItems[2];
                        }
                    }
                }

                int message = R.string.import_started;
                if (isBackup) {
                    message = R.string.export_started;
                }
                // Kept in the fragment field so onPostExecute can dismiss it after the task ends.
                progressDialog = AppSettings.getInstanceWithContext(activity).showProgressDialog(R.string.please_wait, message, activity);

                // Runs on the shared thread pool rather than the serial executor; doInBackground
                // never reads the null arguments.
                new BackupRestoreTask(BackupRestoreDialogFragment.this, options, fileName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        this.dialog = builder.create();
        return this.dialog;
    }

    /**
     * Non-static inner class, so besides its own fields it uses the enclosing fragment's isBackup,
     * activity and showResultDialog.
     */
    public class BackupRestoreTask extends AsyncTask<String, String, Boolean> {

        public final String fileName;
        public final BackupManager options;
        /**
         * Hands the result from doInBackground to onPostExecute. doInBackground returns null, so
         * onPostExecute reads this field and not its parameter.
         */
        public boolean success = false;

        public BackupRestoreDialogFragment fragment;

        public BackupRestoreTask(BackupRestoreDialogFragment fragment, BackupManager options, String fileName) {
            this.fragment = fragment;
            this.options = options;
            this.fileName = fileName;
        }

        @Override
        public Boolean doInBackground(String... ps) {
            boolean success = false;

            if (isBackup) {
                // Without storage permission the export is abandoned, a failure message is posted
                // to the UI thread and success stays false.
                if (!AppSettings.getInstanceWithContext(activity).hasStoragePermission(activity)) {
                    if (activity != null) {
                        activity.runOnUiThread(new ExportFailedRunnable(options, activity));
                    }
                } else {
                    // Snapshot of every profile preference, taken before the file is opened.
                    Map<String, ?> prefs = ProfilePreferences.initialize(activity).getPrefs().getAll();
                    // Creates the Downloads folder if it is missing, so the stream below can open
                    // the file.
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator).mkdirs();
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + options.fileName);
                    activity.runOnUiThread(new ExportStartedRunnable(options, activity));
                    try {
                        // Passing false overwrites any earlier backup instead of appending to it.
                        FileOutputStream stream = new FileOutputStream(file, false);
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                        try {
                            if (options.restorePrefs) {
                                // Each preference becomes one encrypted record of the form
                                // TYPE#key;value. For example, Integer 5 under key volume becomes
                                // INT#volume;5 before encryption. Records are written back to back
                                // with no separator added here.
                                for (String key : prefs.keySet()) {
                                    String type = "STRING";
                                    String value;
                                    if (prefs.get(key) instanceof Integer) {
                                        type = "INT";
                                        value = String.valueOf(prefs.get(key));
                                    } else if (prefs.get(key) instanceof Boolean) {
                                        type = "BOOL";
                                        value = String.valueOf(prefs.get(key));
                                        // These keys are left out of the export
                                        if (key.contains("773271B44BB895A3F286FA")) {
                                            value = null;
                                        }
                                        if (key.equals("aftt_workaround_set") || key.equals("fireTVDVBCModeSet3")) {
                                            value = null;
                                        }
                                    } else if (prefs.get(key) instanceof Long) {
                                        type = "LONG";
                                        value = String.valueOf(prefs.get(key));
                                    } else if (prefs.get(key) instanceof Set) {
                                        type = "SET";
                                        // Entries are joined in the set's iteration order, so {a,
                                        // b} gives a,b. A null entry leaves an empty slot, as in
                                        // a,,b, and an empty set gives an empty value.
                                        Object[] entries = ((Set<?>) prefs.get(key)).toArray();
                                        if (entries != null) {
                                            int count = entries.length;
                                            if (count <= 0) {
                                                value = "";
                                            } else {
                                                // Join the set entries with commas
                                                StringBuilder joined = new StringBuilder(count * 16);
                                                for (int index = 0; index < count; index++) {
                                                    if (index > 0) {
                                                        joined.append(",");
                                                    }
                                                    if (entries[index] != null) {
                                                        joined.append(entries[index]);
                                                    }
                                                }
                                                value = joined.toString();
                                            }
                                        } else {
                                            value = null;
                                        }
                                    } else {
                                        // Any other value type is cast to String.
                                        value = (String) prefs.get(key);
                                    }
                                    // Null and blank values are skipped, which drops the excluded
                                    // boolean keys and empty sets.
                                    if (value != null && value.trim().length() > 0) {
                                        writer.write(BackupManager.encrypt(type + "#" + key + ";" + value));
                                    }
                                }
                            }
                            // The other categories go into the same writer after the preferences:
                            // search requests, then bouquets, then locations.
                            if (options.searchRequestsEnabled) {
                                options.exportSearchRequests(activity, writer);
                            }
                            if (options.iptvEnabled) {
                                options.exportDatabaseBouquets(activity, writer);
                            }
                            if (options.locationsEnabled) {
                                options.exportLocations(activity, writer);
                            }
                        } finally {
                            // Closes the file even when an export step throws, before verifyFile
                            // checks it.
                            writer.flush();
                            writer.close();
                            stream.flush();
                            stream.close();
                        }
                        // Success is decided by verifyFile, not just by the export finishing
                        // without an exception.
                        success = options.verifyFile();
                    } catch (Exception e) {
                        AppSettings.logError("Error exportPreferences", e);
                        success = false;
                    } finally {
                        try {
                            // Waits one second before dismissing options.progressDialog. Errors from the
                            // wait or the dismiss are only logged.
                            Thread.sleep(1000L);
                            // This dismisses the progress dialog held by the BackupManager. The
                            // fragment's own progressDialog is dismissed in onPostExecute.
                            options.progressDialog.dismiss();
                        } catch (Exception e) {
                            AppSettings.logError("Error dialog.dismiss()", e);
                        }
                    }
                }
            } else
                success = options.importBackup(activity, activity, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + options.fileName);

            this.success = success;

            return null;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Failures while closing the progress dialog are ignored before the outcome is
            // reported from this.success.
            if (fragment.progressDialog != null) {
                try {
                    fragment.progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            if (fragment.isBackup) {
                if (this.success) {
                    // The %s in the message is replaced with the backup file name.
                    AppSettings.getInstanceWithContext(activity).showErrorDialog(activity, activity.getString(R.string.export_success_title), activity.getString(R.string.export_success_msg).replace("%s", fileName), true);
                } else {
                    AppSettings.getInstanceWithContext(activity).showThemedDialog(R.string.export_failed_title, R.string.export_failed_msg, activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                }
            } else {
                if (this.success) {
                    if (showResultDialog) {
                        // Dismissing this dialog restarts the app through ImportDismissListener.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                        builder.setTitle(R.string.import_success_title);
                        builder.setMessage(R.string.import_success_msg);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setOnDismissListener(new ImportDismissListener(fragment));
                        Dialog dialog = builder.create();

                        try {
                            // Errors from show are swallowed, so no result appears if the activity
                            // can no longer display dialogs.
                            dialog.show();
                        } catch (Exception e) {

                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                        builder.setTitle(R.string.import_success_title);
                        builder.setMessage(R.string.import_success_msg_no);
                        builder.setPositiveButton(R.string.ok, null);
                        Dialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {

                        }
                    }
                } else {
                    AppSettings.getInstanceWithContext(activity).showThemedDialog(R.string.import_failed_title, R.string.import_failed_msg, activity, AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                }
            }
        }
    }
}
