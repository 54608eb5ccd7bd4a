/*
 * Builds the Debug dialog. It shows the in-memory log lines, screen and device details, and a
 * checkbox that switches file logging, both persisting the choice and mirroring it into
 * AppSettings.fileLoggingEnabled. A report button gathers device, preference and log data into one
 * text and queues it as a ContactTask, attaching the Downloads log file when logging is on and the
 * file exists. Two extra controls appear only when debug_ext is true. That value is read once
 * while the dialog is built, so setting it from the checkbox shows them only the next time the
 * dialog is created.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.task.ContactTask;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;

import java.io.File;

public class DebugDialogFragment extends ActivityDialogFragment
{	
	/**
	 * Counts checkbox changes made in this fragment instance; every new instance starts again at
	 * zero, so the count does not carry over between openings.
	 */
	public int toggleCount = 0;
	/**
	 * Copy of the debug_ext preference taken in onCreateDialog; it decides whether buttondebug2
	 * and buttondebug3 are shown.
	 */
	public boolean debugExtVisible;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		LayoutInflater li = LayoutInflater.from(getHostActivity());
		View view = li.inflate(R.layout.fragment_dialog_debug, null);

		final CheckBox checkboxLogToFile = view.findViewById(R.id.checkBoxLogToFile);

		TextView textView = view.findViewById(R.id.textViewLogEntries);
		// Turns the bracketed, comma-separated text form such as "[a, b]" into one entry per line
		// ("a" then "b"); a ", " or bracket inside an entry is changed as well.
		textView.setText(AppSettings.logLines.toString().replace(", ", "\n").replace("[", "").replace("]", ""));

		checkboxLogToFile.setVisibility(View.VISIBLE);
		ProfilePreferences prefs = ProfilePreferences.getInstance();
		String strCheckboxLogToFile = prefs.resolveKey("logToFileNew");
		// The stored state is applied before the listener is attached, so restoring it neither
		// counts as a toggle nor writes the preference back.
		checkboxLogToFile.setChecked(prefs.getPrefs().getBoolean(strCheckboxLogToFile, false));
		checkboxLogToFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				++toggleCount;
				// The preference keeps the choice for later sessions, while the static flag takes
				// effect at once and is what the report button checks before attaching the log
				// file.
				ProfilePreferences.getInstance().setBooleanPref("logToFileNew", isChecked);
				AppSettings.fileLoggingEnabled = isChecked;
				if (isChecked)
				{
					// Runtime storage permission exists only from API 23, so older devices skip
					// the request; it is asked for only when logging is switched on.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						AppSettings.getInstanceWithContext(DebugDialogFragment.this.getHostActivity()).requestStoragePermission(DebugDialogFragment.this.getHostActivity());
					}
				}

				// toggling the checkbox more than five times unlocks the extended debug options
				if (toggleCount > 5)
				{
					ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity()).setBooleanPref("debug_ext", true);
				}
			}
		});

		Button buttonDebug = view.findViewById(R.id.buttondebug1);
		buttonDebug.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StringBuilder strBuild = new StringBuilder();
				strBuild.append(MessageUtils.startBuilder("Device info: Width: ").//
						append(AppSettings.getInstanceWithContext(DebugDialogFragment.this.getHostActivity()).getScreenWidth()).//
						append(" Height:").//
						append(AppSettings.getInstanceWithContext(DebugDialogFragment.this.getHostActivity()).getScreenHeight()).//
						append(" Device info: ").//
						append(Build.DEVICE).append(" - ").//
						append(Build.MODEL).append(" - ").//
						append(Build.PRODUCT).append(" - ").//
						append(Build.MANUFACTURER).append(" - ").//
						append(Build.BRAND).toString());

				// The stored upgrade error is added only when non-empty; a missing value defaults
				// to the empty string and is skipped.
				if (ProfilePreferences.getInstance().getStringPref("upgrade_error", "").length() > 0)
				{
					strBuild.append(MessageUtils.startBuilder("DB Upgrade: ").append(ProfilePreferences.getInstance().getStringPref("upgrade_error", "")).toString());
				}

				AppSettings.getInstanceWithContext(DebugDialogFragment.this.getHostActivity());
				if (AppSettings.disableMediaPlayerAlarm)
				{
					strBuild.append(MessageUtils.startBuilder("Hardware setting: ").//
							append(ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity()).getIntPref("settings_hardware", 0)).append(" ").//
							append(ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity()).getStringPref("settings_hardware_sub", "")).append(" / ").//
							append(ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity()).getStringPref("hardware_device", "")).toString());
					strBuild.append("\n");
				}

				// Any exception while looking up the installer is swallowed so the report is still
				// sent, and the newline below is appended either way; a null installer name prints
				// as "Installed: null".
				try
				{
					strBuild.append("Installed: " + DebugDialogFragment.this.getHostActivity().getApplication().getPackageManager().getInstallerPackageName(DebugDialogFragment.this.getHostActivity().getApplication().getPackageName()));
				}
				catch (Exception e)
				{
				}
				strBuild.append("\n");

				// Autobackup and Setup are read under keys passed through resolveKey, while the
				// later backup check reads the raw setup_complete key from the separate static
				// backupPrefs store.
				ProfilePreferences prefs = ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity());
				String strCheckboxAutobackup = prefs.resolveKey("autoBackup");
				boolean autobackup = prefs.getPrefs().getBoolean(strCheckboxAutobackup, false);

				ProfilePreferences prefsOriginal = ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity());
				String strCheckboxSetup = prefsOriginal.resolveKey("setup_complete");
				boolean setup = prefsOriginal.getPrefs().getBoolean(strCheckboxSetup, false);

				ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity());
				boolean backupEnabled = ProfilePreferences.backupPrefs != null;

				strBuild.append("Autobackup: " + autobackup + " Setup: " + setup + " Prefs: " + backupEnabled);
				if (backupEnabled)
				{
					ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity());
					strBuild.append(MessageUtils.startBuilder(" Setup complete nonbackup: ").append(ProfilePreferences.backupPrefs.getBoolean("setup_complete", false)).toString());
				}

				MessageUtils.appendThreeStrings(strBuild, "\n", "Last log entries:", "\n");
				strBuild.append(AppSettings.logLines.toString().replace(", ", "\n").replace("[", "").replace("]", ""));

				// The path is the public Downloads directory plus dreamEPG.log; fileToSend stays
				// null, so nothing is attached, unless file logging is on and that file exists.
				File fileToCheck = new File(MessageUtils.appendTwoStrings(new StringBuilder().append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)), File.separator, "dreamEPG.log"));

				File fileToSend = null;
				if (AppSettings.fileLoggingEnabled && fileToCheck.exists())
				{
					fileToSend = fileToCheck;
				}

				// The report is queued through the shared TaskManager with HIGH priority instead
				// of being sent here.
				TaskManager.getInstance(DebugDialogFragment.this.getHostActivity()).addTask(new ContactTask(//
						"Contact", //
						Task.Priority.HIGH, null, //
						strBuild.toString(), //
						DebugDialogFragment.this.getHostActivity(), //
						fileToSend, //
						false)//
						);
			}
		});

		prefs = ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity());
		String strKey = prefs.resolveKey("debug_ext");
		debugExtVisible = prefs.getPrefs().getBoolean(strKey, false);
		Button buttonDebug2 = view.findViewById(R.id.buttondebug2);
		buttonDebug2.setVisibility(debugExtVisible ? View.VISIBLE : View.GONE);
		buttonDebug2.setOnClickListener(new DatabaseExportListener(this));

		// Despite its button-style name this view is a CheckBox, so it takes a checked-change
		// listener rather than a click listener.
		CheckBox buttonDebug3 = view.findViewById(R.id.buttondebug3);
		buttonDebug3.setVisibility(debugExtVisible ? View.VISIBLE : View.GONE);
		buttonDebug3.setOnCheckedChangeListener(new ExtendedLoggingListener(this));

		TextView textViewRes = view.findViewById(R.id.textViewResolution);
		StringBuilder strBuild = new StringBuilder();
		// The resolution text lists the profile keys, then screen width and height, the y of
		// getDisplaySize and getDisplayHeight, and the same device fields as the report.
		strBuild.append(MessageUtils.startBuilder("Profiles: ").append(ProfilePreferences.initialize(DebugDialogFragment.this.getHostActivity()).getProfileKeys()).append("\n").toString());
		strBuild.append("Resolution: Width:" + AppSettings.getInstanceWithContext(getHostActivity()).getScreenWidth() + "Height:" + //
				AppSettings.getInstanceWithContext(getHostActivity()).getScreenHeight() + "/" + AppSettings.getInstanceWithContext(getHostActivity()).getDisplaySize(getHostActivity()).y + "/" + AppSettings.getInstanceWithContext(getHostActivity()).getDisplayHeight(true, null, getHostActivity()) + //
				" Device info: " + Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER + " - " + Build.BRAND);
		AppSettings.getInstanceWithContext(getHostActivity());
		if (AppSettings.disableMediaPlayerAlarm)
		{
			strBuild.append("\n");
			strBuild.append("Hardware setting: " + ProfilePreferences.initialize(getHostActivity()).getIntPref("settings_hardware", 0) + " " + ProfilePreferences.initialize(getHostActivity()).getStringPref("settings_hardware_sub", "") + " / " + ProfilePreferences.initialize(getHostActivity()).getStringPref("hardware_device", ""));
		}
		textViewRes.setText(strBuild.toString());

		AlertDialog.Builder alert = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());

		// OK has an empty handler and relies on the dialog closing itself after a button press;
		// Cancel calls cancel, which also fires any cancel listener.
		alert.setTitle("Debug").setView(view).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		return alert.create();
	}
}
