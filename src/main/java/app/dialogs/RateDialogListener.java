/*
 * When clicked, shows a RateDialog fragment tied to the stored activity and tagged
 * fragment_rate_dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog2.RateDialog;

public class RateDialogListener implements DialogInterface.OnClickListener {

	public final Activity activity;

	public RateDialogListener(ChangelogDialog host, Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		RateDialog rate;
		rate = new RateDialog();
		rate.hostActivity = activity;
		// Any exception thrown while showing the dialog is swallowed, so a failed show does
		// nothing instead of crashing.
		try {
			rate.show(activity.getFragmentManager(), "fragment_rate_dialog");
		} catch (Exception luae) {

		}
	}
}
