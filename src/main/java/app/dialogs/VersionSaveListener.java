/*
 * On click, records the host dialog's version string under PREFS_VERSION_KEY in the app's default
 * shared preferences.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VersionSaveListener implements DialogInterface.OnClickListener {

	public final ChangelogDialog host;

	public final boolean restartOnSave;

	public final Activity activity;

	public VersionSaveListener(ChangelogDialog host, boolean restart, Activity activity) {
		this.host = host;
		this.restartOnSave = restart;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host.context).edit();
		editor.putString("PREFS_VERSION_KEY", host.version);
		// commit writes synchronously before it returns, so the saved version is stored by the
		// time the click handler ends.
		editor.commit();
	}
}
