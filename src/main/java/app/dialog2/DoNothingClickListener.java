/*
 * Button listener that does nothing on click, so the alert button simply dismisses it.
 */
package app.dialog2;

import android.content.DialogInterface;

public class DoNothingClickListener implements DialogInterface.OnClickListener {
    public DoNothingClickListener(LocationsDialog locationsDialog) {
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
