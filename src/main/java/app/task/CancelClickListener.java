/*
 * Dialog button listener that cancels its dialog, whichever button was pressed.
 */
package app.task;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
