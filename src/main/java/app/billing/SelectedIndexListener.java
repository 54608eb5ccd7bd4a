/*
 * Records the clicked position in activity.selectedIndex, where DownloadFolderClickListener later
 * reads it to pick its branch.
 */
package app.billing;

import android.content.DialogInterface;

/**
 * Updates the selected index in the hosting activity.
 */
public class SelectedIndexListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public SelectedIndexListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // For clicks on list items, which is the item position counted from 0.
        activity.selectedIndex = which;
    }
}
