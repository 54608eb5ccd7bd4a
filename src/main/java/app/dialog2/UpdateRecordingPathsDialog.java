/*
 * Asks for a recording directory together with options to follow symlinks, include subdirectories
 * and keep the list updated. The path is prefilled from the profile's movie directory preference.
 * Checking keep-updated pops up either an FTP warning or an information dialog. "Add now" saves
 * the three checkbox preferences and forces a leading slash on the path. It then warns when FTP is
 * disabled, queues an FTP PathFlagAction when symlinks or subdirectories are wanted, or otherwise
 * adds the directory directly and refreshes the locations.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.task.Task;
import app.task.TaskManager;
import app.task.PathFlagAction;
import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.util.MessageUtils;

public class UpdateRecordingPathsDialog extends ActivityDialogFragment {

	/**
	 * Static, so the last path confirmed with "Add now" is kept across dialog instances; it is
	 * assigned only in that button's handler.
	 */
	public static String	recordingPath;
	public EditText		pathEditText;

	public UpdateRecordingPathsDialog() {
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		final View view = inflater.inflate(R.layout.fragment_dialog_recordingpath_additional, null);

		pathEditText = (EditText) view.findViewById(R.id.editTextDefaultPath);

		// Trimmed, then given a trailing slash, so the default "/hdd/movie" is shown as
		// "/hdd/movie/".
		String dirName = ProfilePreferences.getInstance().getStringPref("edittext_movie_dir", "/hdd/movie").trim();
		if (!dirName.endsWith("/")) {
			dirName = MessageUtils.concatStrings(dirName, "/");
		}

		pathEditText.setText(dirName);

		final CheckBox checkBoxKeepUpdated = (CheckBox) view.findViewById(R.id.checkBoxKeepUpdated);
		// The key goes through resolveKey before being read, just as it does for ftp_disabled
		// below.
		checkBoxKeepUpdated.setChecked(ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_autoupdatedirs"), false));

		checkBoxKeepUpdated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton arg0, final boolean autoUpdateChecked) {
				// Unchecking does nothing here. The preference itself is written only when "Add
				// now" is pressed.
				if (autoUpdateChecked) {
					final boolean ftpDisabled = ProfilePreferences.initialize(getActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getActivity()).resolveKey("ftp_disabled"), false);

					if (ftpDisabled) {
						final AlertDialog.Builder build1 = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstance(getHostActivity()).getAlertDialogTheme());
						build1.setTitle(R.string.ftp_recommended);
						build1.setMessage(getResources().getText(R.string.folder_ftp_disabled));
						build1.setNeutralButton(R.string.ok, new FtpWarningDismissListener(UpdateRecordingPathsDialog.this));

						// A failure to show the warning is swallowed, and the checkbox stays
						// checked.
						try {
							build1.create().show();
						} catch (final Exception e) {

						}

					} else {

						final AlertDialog.Builder build1 = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstance(getHostActivity()).getAlertDialogTheme());
						build1.setTitle(R.string.autoupdate_dirs);
						build1.setMessage(R.string.autoupdate_dirs_msg);
						build1.setPositiveButton(R.string.ok, new AutoUpdateDirsDismissListener(UpdateRecordingPathsDialog.this));

						try {
							// The information dialog is posted through ShowDialogRunnable, and a
							// failure to post is logged rather than thrown.
							getHostActivity().runOnUiThread(new ShowDialogRunnable(UpdateRecordingPathsDialog.this, build1));
						} catch (final Exception e) {
							AppSettings.logError("Exception", e);
						}
					}
				}
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstance(getHostActivity()).getAlertDialogTheme()).setTitle(R.string.update_recording_paths).setView(view).setCancelable(true)
				.setPositiveButton(R.string.add_now, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						CheckBox checkBoxSymlinks = (CheckBox) view.findViewById(R.id.checkBoxSymlinks);
						CheckBox checkBoxSubDirs = (CheckBox) view.findViewById(R.id.checkBoxSubdirs);

						// These three preferences are saved first, whichever branch follows,
						// including the one that only shows the FTP warning.
						ProfilePreferences.initialize(getHostActivity()).setBooleanPref("follow_symlinks", checkBoxSymlinks.isChecked());
						ProfilePreferences.initialize(getHostActivity()).setBooleanPref("include_subdirs", checkBoxSubDirs.isChecked());
						ProfilePreferences.initialize(getHostActivity()).setBooleanPref("check_autoupdatedirs", checkBoxKeepUpdated.isChecked());

						recordingPath = pathEditText.getText().toString();

						// A relative path gets a leading slash, so "hdd/movie/" becomes
						// "/hdd/movie/" and an empty field becomes "/". The edit text is updated
						// as well, because the later branches read the path from it again.
						if (!recordingPath.startsWith("/")) {
							pathEditText.setText(MessageUtils.startBuilder("/").append(recordingPath).toString());
							recordingPath = pathEditText.getText().toString();
						}

						// Following symlinks or scanning subdirectories goes through an FTP task,
						// so this branch depends on the ftp_disabled preference.
						if (checkBoxSymlinks.isChecked() || checkBoxSubDirs.isChecked()) {
							final boolean ftpDisabled = ProfilePreferences.initialize(getActivity()).getPrefs()
									.getBoolean(ProfilePreferences.initialize(getActivity()).resolveKey("ftp_disabled"), false);

							// With FTP disabled, only the warning is shown and no directory is
							// added.
							if (ftpDisabled) {
								final AlertDialog.Builder build1 = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstance(getHostActivity()).getAlertDialogTheme());
								build1.setTitle(R.string.ftp_recommended);
								build1.setMessage(getResources().getText(R.string.folder_ftp_disabled));
								build1.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dlg, final int arg1) {
										dlg.dismiss();
									}
								});

								try {
									build1.create().show();
								} catch (final Exception e) {

								}
							} else {
								// The started event is fired before the PathFlagAction carrying
								// the path is queued.
								AppSettings.getInstance(getHostActivity()).firePropertyChange("LOCATIONS_DATA_SEARCH_STARTED", null);
								final PathFlagAction action = new PathFlagAction("Location Update FTP", Task.Priority.NORMAL_BEFORE, false, pathEditText.getText().toString(), false);
								TaskManager.getInstance(getHostActivity()).addTask(action);
							}
						} else {
							// Without symlinks or subdirectories, the single directory is added
							// right away, the locations are refreshed, and a finished event with
							// the value 1 is fired.
							AppSettings.getInstance(getHostActivity()).addDirectory(pathEditText.getText().toString());
							AppSettings.getInstance(getHostActivity()).refreshLocations(false);
							AppSettings.getInstance(getHostActivity()).firePropertyChange("LOCATIONS_FOLDER_FINISHED", 1);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create();

		return dialog;
	}

}
