/*
 * Confirms a picon reload and then runs it. OK shows a horizontal ScanProgressDialog and starts
 * UpdatePiconsTask. That task may delete the stored picons on a background thread, depending on
 * two preferences, then clears the AppSettings caches and reloads picons. It finally dismisses the
 * progress dialog on the UI thread. Cancel uses the shared CancelListener.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

public class PiconUpdateDialog extends ActivityDialogFragment {

	public static final int NONE = 0;

	/**
	 * Set when OK is pressed and read by UpdatePiconsTask.onPostExecute, which dismisses it if it
	 * is not null.
	 */
	public ProgressDialog progressDialog;

	public class UpdatePiconsTask extends AsyncTask<String, Void, Boolean> {

		public final PiconUpdateDialog owner;
		public final Activity activity;
		public final DialogInterface dialog;

		public UpdatePiconsTask(Activity activity, PiconUpdateDialog owner, DialogInterface dialog) {
			this.owner = owner;
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public Boolean doInBackground(String... params) {
			// Picons are deleted unless both only_missingpicons (default on) and picon_fix
			// (default off) are on. For example, the defaults delete everything, and turning
			// only_missingpicons off also deletes everything.
			if (ProfilePreferences.initialize(activity).getPrefs()
					.getBoolean(ProfilePreferences.initialize(activity).resolveKey("only_missingpicons"), true)) {

				if (!ProfilePreferences.initialize(activity).getPrefs()
						.getBoolean(ProfilePreferences.initialize(activity).resolveKey("picon_fix"), false))
					AppSettings.getInstanceWithContext(activity).deleteAllPicons();
			} else
				AppSettings.getInstanceWithContext(activity).deleteAllPicons();

			AppSettings.getInstanceWithContext(activity).clearCaches();
			AppSettings.getInstanceWithContext(activity).loadPicons(true);

			// Always returns null, because onPostExecute does not use the result.
			return null;
		}

		@Override
		public void onPostExecute(Boolean n) {
			// dialog is the same progress dialog handed in by the OK button, so both blocks target
			// it. Exceptions from dismiss, such as when its window is already gone, are ignored.
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
			if (owner.progressDialog != null)
				try {
					owner.progressDialog.dismiss();
				} catch (Exception e) {

				}
		}

	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final Activity activity = this.getHostActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(),
				AppSettings.getInstanceWithContext(this.getHostActivity()).getAlertDialogTheme());
		builder.setTitle(R.string.update_picons_title).setMessage(R.string.update_picons_text).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
						progressDialog = new ScanProgressDialog(PiconUpdateDialog.this.getHostActivity(), AppSettings
								.getInstanceWithContext(PiconUpdateDialog.this.getHostActivity()).getAlertDialogTheme());
						progressDialog.setTitle(PiconUpdateDialog.this.getHostActivity().getString(R.string.please_wait));
						progressDialog.setMessage(PiconUpdateDialog.this.getHostActivity().getString(R.string.update_picons_title));
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

						// If showing fails, for instance while the activity is finishing, the
						// exception is ignored and the task still runs.
						try {
							progressDialog.show();
						} catch (Exception e) {

						}

						// The activity used here is captured when the dialog is created, not read
						// again at click time.
						new UpdatePiconsTask(activity, PiconUpdateDialog.this, progressDialog).execute();
					}
				}).setNegativeButton(R.string.cancel, CancelListener.INSTANCE);

		return builder.create();
	}

}
