/*
 * Base for editor dialogs that pick a recording directory and a service; subclasses store the path
 * and the chosen service through getPath, setPath and onServiceSelected. showRecordingPathDialog
 * hands the current path, and this dialog as dirSelector, to RecordingPathDialog.
 * showBouquetDialog lists one bouquet's services, and its change-bouquet button opens a bouquet
 * list. That list's BouquetClickListener calls showBouquetDialog again with the chosen bouquet, so
 * the two lists can alternate any number of times.
 */
package app.timer.edit;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.PathHistory;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.dialog2.RecordingPathDialog;
import app.enigma2.AppSettings;
import app.spinner.BouquetListAdapter;
import app.spinner.ServiceListAdapter;

public abstract class BasePathDialog extends DreamFragment {
    public int selectedPosition;

    public abstract String getPath();
    public abstract void setPath(String path);
    public abstract void onServiceSelected(EpgItem service);

    /**
     * Makes a path relative to the movie directory. Both paths get a trailing slash before
     * stripPrefix is applied, and a trailing slash left on the result is cut. If stripPrefix
     * returns the remainder "news/" for base "/media/hdd/movie/" and path "/media/hdd/movie/news",
     * the result is "news"; a null remainder is returned as is.
     */
    public String normalizePath(String path) {
        path = PathHistory.withTrailingSlash(path, true);
        String baseDir = PathHistory.withTrailingSlash(AppSettings.getInstanceWithContext(mainActivity).getMovieDir(true), true);
        String stripped = PathHistory.stripPrefix(path, baseDir, null);
        if (stripped != null && stripped.endsWith("/")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }

    public TextView findTextView(int resId) {
        // Relies on getContentView returning the inflated view, so call it only after the view
        // exists.
        return (TextView) getContentView().findViewById(resId);
    }

    public void showRecordingPathDialog() {
        FragmentManager fm = getFragmentManager();
        RecordingPathDialog dialog = new RecordingPathDialog();
        dialog.hostActivity = mainActivity;
        dialog.dirSelector = this;
        dialog.selectedPath = getPath();
        // show can throw, for example once the host state has been saved; the exception is
        // swallowed and no picker appears.
        try {
            dialog.show(fm, "fragment_recordingpath_dialog");
        } catch (Exception ignored) {
        }
    }

    public void showBouquetDialog(ServiceList bouquet) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
        adb.setTitle(R.string.service2);

        ServiceListAdapter stationsAdapter = new ServiceListAdapter(mainActivity, R.layout.dialog_select_item, bouquet);
        adb.setAdapter(stationsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                EpgItem selected = (EpgItem) stationsAdapter.getItem(which);
                try {
                    // If onServiceSelected throws, dismiss is skipped and the service list stays
                    // open.
                    onServiceSelected(selected);
                    dialogInterface.dismiss();
                } catch (Exception ignored) {
                }
            }
        });

        adb.setNeutralButton(R.string.change_bouquet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder adb2 = new AlertDialog.Builder(mainActivity, AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme());
                adb2.setTitle(R.string.bouquets);

                BouquetListAdapter bouquetAdapter2 = new BouquetListAdapter(mainActivity, R.layout.dialog_select_item);
                // AlertDialog closes the service list after the neutral button is pressed, so
                // choosing a bouquet builds a fresh service list rather than updating this one.
                adb2.setAdapter(bouquetAdapter2, new BouquetClickListener(BasePathDialog.this, bouquetAdapter2));
                adb2.setPositiveButton(R.string.cancel, null);

                Dialog dialog2 = adb2.create();
                try {
                    dialog2.show();
                } catch (Exception ignored) {
                }
            }
        });

        adb.setPositiveButton(R.string.cancel, null);

        Dialog dialog = adb.create();
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }
}
