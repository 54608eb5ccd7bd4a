/*
 * A dialog button listener that only dismisses the dialog it was clicked on.
 */
package app.dialog2;

import android.content.DialogInterface;

public class AutoUpdateDirsDismissListener implements DialogInterface.OnClickListener {
    /**
     * The dialog argument is ignored.
     */
    public AutoUpdateDirsDismissListener(UpdateRecordingPathsDialog updateRecordingPathsDialog) {
    }

    @Override
    public void onClick(final DialogInterface dlg, final int arg1) {
        dlg.dismiss();
    }
}
