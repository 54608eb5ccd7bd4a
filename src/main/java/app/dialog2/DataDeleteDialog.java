/*
 * Lets the user pick categories of locally stored data with checkboxes and deletes the chosen ones
 * off the UI thread. OK reads each box's state at that moment, shows a blocking progress dialog
 * and starts DeleteDataTask with those flags. The task deletes each selected category in a fixed
 * order and dismisses the progress dialog when done. Categories are independent, so any
 * combination, including none, is allowed; with none selected the task only shows and then
 * dismisses the progress dialog.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.database.DatabaseHelper;

@SuppressWarnings("deprecation")
public class DataDeleteDialog extends ActivityDialogFragment {

    /**
     * The checkbox fields are assigned from the inflated layout in onCreateDialog and read only
     * when OK is pressed.
     */
    public CheckBox epgBox;

    public CheckBox moviesBox;

    public CheckBox timerBox;

    public CheckBox piconsBox;

    public CheckBox coverBox;

    public CheckBox searchHistoryBox;

    public CheckBox bouquetsBox;

    public CheckBox providerBox;

    public CheckBox locationsBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater factory = LayoutInflater.from(getHostActivity());
        // Captured once, so the click handler uses the same activity for both the task and the
        // progress dialog.
        final Activity ownerActivity = getHostActivity();

        View dialogView = factory.inflate(R.layout.fragment_dialog_datadelete, null);

        epgBox = dialogView.findViewById(R.id.checkBoxEPG);
        moviesBox = dialogView.findViewById(R.id.checkBoxMovies);
        timerBox = dialogView.findViewById(R.id.checkBoxTimer);
        piconsBox = dialogView.findViewById(R.id.checkBoxPicons);
        coverBox = dialogView.findViewById(R.id.checkBoxCover);
        searchHistoryBox = dialogView.findViewById(R.id.checkBoxSearchHistory);
        bouquetsBox = dialogView.findViewById(R.id.checkBoxBouquets);
        providerBox = dialogView.findViewById(R.id.checkBoxProvider);
        locationsBox = dialogView.findViewById(R.id.checkBoxLocations);

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.delete_data).setView(dialogView)
                .setCancelable(true).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The ProgressDialog is passed as the task's DialogInterface so
                        // onPostExecute can close it. Flags go in the order timers, movies,
                        // picons, epg, covers, search history, bouquets, provider, locations,
                        // which must match the constructor.
                        new DeleteDataTask(ownerActivity, DataDeleteDialog.this, ProgressDialog.show(ownerActivity, getHostActivity().getString(R.string.please_wait), getHostActivity().getString(R.string.deleting_data)),
                                timerBox.isChecked(), moviesBox.isChecked(), piconsBox.isChecked(), epgBox.isChecked(), coverBox.isChecked(), searchHistoryBox.isChecked(),
                                bouquetsBox.isChecked(), providerBox.isChecked(), locationsBox.isChecked()).execute();
                    }
                }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        return alert;
    }

    /**
     * Background job holding one flag per category; the flags are copied at construction, so
     * changing a checkbox afterwards does not affect a running task.
     */
    public class DeleteDataTask extends AsyncTask {

        public final Activity activity;

        public final DataDeleteDialog owner;

        /**
         * Progress dialog shown while the task runs; it is closed in onPostExecute.
         */
        public final DialogInterface dialog;

        public final boolean deleteEpg;

        public final boolean deleteMovies;

        public final boolean deleteTimers;

        public final boolean deletePicons;

        public boolean deleteCovers;

        public final boolean deleteSearchHistory;

        public final boolean deleteLocations;

        public final boolean deleteBouquets;

        public final boolean deleteProvider;

        /**
         * Parameter order differs from the field order and flags are passed by position, so
         * swapping two arguments deletes the wrong category.
         */
        public DeleteDataTask(Activity a, DataDeleteDialog d, DialogInterface di, boolean timers, boolean movies, boolean picons, boolean epg, boolean covers, boolean searchHistory,
                boolean bouquets, boolean provider, boolean locations) {
            owner = d;
            activity = a;
            dialog = di;
            this.deleteEpg = epg;
            this.deleteMovies = movies;
            this.deletePicons = picons;
            this.deleteTimers = timers;
            this.deleteLocations = locations;
            this.deleteSearchHistory = searchHistory;
            this.deleteCovers = covers;
            this.deleteProvider = provider;
            this.deleteBouquets = bouquets;
        }

        @Override
        public Object doInBackground(Object... arg0) {
            // Picons: removes the stored picon images and also clears the AppSettings caches.
            if (deletePicons) {
                AppSettings.getInstanceWithContext(activity).deleteAllPicons();
                AppSettings.getInstanceWithContext(activity).clearCaches();
            }

            if (deleteTimers) {
                AppSettings.getInstanceWithContext(activity).database.deleteAllTimers();
            }

            if (deleteMovies) {
                DatabaseHelper helper = AppSettings.getInstanceWithContext(activity).database;
                // A delete on "movies" with a null where clause removes every row. It runs in a
                // non-exclusive transaction that is marked successful before endTransaction, so
                // the delete commits.
                helper.database.beginTransactionNonExclusive();
                helper.database.delete("movies", null, null);
                helper.database.setTransactionSuccessful();
                helper.database.endTransaction();
            }

            if (deleteEpg) {
                AppSettings.getInstanceWithContext(activity).database.deleteEpgData();
            }

            if (deleteCovers) {
                AppSettings.getInstanceWithContext(activity).database.clearMovieCovers();
            }

            // The same transaction pattern empties the whole "searchhistory" table.
            if (deleteSearchHistory) {
                DatabaseHelper helper = AppSettings.getInstanceWithContext(activity).database;
                helper.database.beginTransactionNonExclusive();
                helper.database.delete("searchhistory", null, null);
                helper.database.setTransactionSuccessful();
                helper.database.endTransaction();
            }

            if (deleteBouquets) {
                AppSettings.getInstanceWithContext(activity).database.clearBouquetsAndServices();
            }

            // Both provider tables are cleared in one transaction, so they commit together.
            if (deleteProvider) {
                DatabaseHelper helper = AppSettings.getInstanceWithContext(activity).database;
                helper.database.beginTransactionNonExclusive();
                helper.database.delete("provider", null, null);
                helper.database.delete("provider_services", null, null);
                helper.database.setTransactionSuccessful();
                helper.database.endTransaction();
            }

            // After locations are cleared, refreshLocations(true) is called so location data is
            // loaded again.
            if (deleteLocations) {
                AppSettings.getInstanceWithContext(activity).database.clearLocations();
                AppSettings.getInstanceWithContext(activity).refreshLocations(true);
            }

            // No result is needed; onPostExecute only uses completion as its signal.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Any exception from dismissing, for example when the owning activity has gone away,
            // is swallowed so the task ends quietly.
            try {
                dialog.dismiss();
            } catch (Exception ex) {

            }
        }
    }

}
