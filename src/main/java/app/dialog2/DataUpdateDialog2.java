/*
 * Builds the data-update dialog, with one checkbox per content kind and one generated checkbox per
 * bouquet from AppSettings. The content boxes are restored from the DATAUPDATE_CONTENT_..._LAST
 * profile preferences. The EPG box and the bouquet boxes are kept in step both ways:
 * DataUpdateCheckAllListener pushes EPG changes to every bouquet, and each bouquet's listener sets
 * EPG to whether any bouquet is still checked. OK saves the choices, cancels queued tasks and
 * restarts BackgroundService with one boolean extra per content kind and per bouquet name. The
 * neutral button resets to the default preferences and opens DataUpdateDialog instead.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProfilePreferences;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.task.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataUpdateDialog2 extends ActivityDialogFragment {

	/**
	 * Keyed by bouquet and filled in onCreateDialog. Both check-all listeners and the OK handler
	 * read it. It is a HashMap, so iteration order is not the bouquet order shown on screen.
	 */
	public final Map<ServiceList, CheckBox> serviceBoxes = new HashMap<ServiceList, CheckBox>();

	public CheckBox epgBox;
	public CheckBox timerBox;
	public CheckBox movieBox;
	public CheckBox movieLocationBox;
	public CheckBox tagsBox;

	public CheckBox coverBox;
	public CheckBox providerBox;
	public CheckBox bouquetsBox;

	/**
	 * Copies each content checkbox into its _LAST preference so that the next onCreateDialog
	 * restores it; bouquet selections are not written here. Call it only after onCreateDialog,
	 * because the box fields are null until then.
	 */
	public void saveSettings() {

		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_TIMER_LAST", timerBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_BOUQUETS_LAST", bouquetsBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIES_LAST", movieBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST", movieLocationBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_TAGS_LAST", tagsBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_PROVIDER_LAST", providerBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_COVER_LAST", coverBox.isChecked());
		ProfilePreferences.initialize(this.getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_EPG_LAST", epgBox.isChecked());

	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
		final View dialogView = inflater.inflate(R.layout.fragment_dialog_dataupdate, null);
		epgBox = (CheckBox) dialogView.findViewById(R.id.checkBoxEPG);
		movieBox = (CheckBox) dialogView.findViewById(R.id.checkBoxMovies);
		movieLocationBox = (CheckBox) dialogView.findViewById(R.id.checkBoxMovieLocations);
		tagsBox = (CheckBox) dialogView.findViewById(R.id.checkBoxTags);
		timerBox = (CheckBox) dialogView.findViewById(R.id.checkBoxTimer);

		coverBox = (CheckBox) dialogView.findViewById(R.id.checkBoxCover);
		providerBox = (CheckBox) dialogView.findViewById(R.id.checkBoxProvider);
		bouquetsBox = (CheckBox) dialogView.findViewById(R.id.checkBoxBouquets);

		TableRow tableRowTitleBqs = (TableRow) dialogView.findViewById(R.id.tableRowTitleBqs);

		LinearLayout linearLayoutServices = (LinearLayout) dialogView.findViewById(R.id.linearLayoutServices);

		// Names of the bouquets to pre-check. When EPG is off this list stays empty, so every
		// bouquet box starts unchecked.
		ArrayList<String> lastServiceNamesEpg = new ArrayList<String>();

		// Where no preference exists yet, timer, movies, tags, EPG and bouquets default to on, and
		// movie locations, provider and cover default to off.
		timerBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TIMER_LAST"), true));

		movieBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIES_LAST"), true));
		movieLocationBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST"), false));
		tagsBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TAGS_LAST"), true));
		providerBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_PROVIDER_LAST"), false));
		coverBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_COVER_LAST"), false));
		epgBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_EPG_LAST"), true));
		bouquetsBox.setChecked(ProfilePreferences.initialize(this.getHostActivity()).getPrefs()
				.getBoolean(ProfilePreferences.initialize(this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_BOUQUETS_LAST"), true));

		String tempStr = "";
		if (epgBox.isChecked()) {
			// EPG_DETAILS holds either ALL, meaning every current bouquet, or a comma-separated
			// list of group names in which commas inside a name were written as #31#.
			tempStr = ProfilePreferences.initialize(this.getHostActivity()).getStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");

			if (tempStr.equals("ALL")) {
				for (ServiceList b : AppSettings.getInstanceWithContext(this.getHostActivity()).getBouquets())
					lastServiceNamesEpg.add(b.groupName);
			} else {
				// The string is split on commas first and the #31# tokens are turned back into
				// commas afterwards. For example, "A,B#31#C" yields the two names "A" and "B,C".
				for (String servName : tempStr.split(",")) {
					servName = servName.replace("#31#", ",");
					lastServiceNamesEpg.add(servName);
				}
			}

		}

		// Generate menu
		for (final ServiceList b : AppSettings.getInstanceWithContext(this.getHostActivity()).getBouquets()) {

			// Each bouquet gets a runtime-created box in the wizard checkbox style, labelled with
			// its groupName. The box starts checked only if that exact name is in
			// lastServiceNamesEpg.
			CheckBox serviceBox = new CheckBox(new android.view.ContextThemeWrapper(this.getHostActivity(), R.style.WizardFormLabelCheckbox));
			serviceBox.setText(b.groupName);
			serviceBox.setTextColor(AppSettings.getInstanceWithContext(this.getHostActivity()).getColor2(R.attr.color_text_title));

			if (lastServiceNamesEpg.indexOf(b.groupName) < 0)
				serviceBox.setChecked(false);
			else
				serviceBox.setChecked(true);

			AppSettings.getInstanceWithContext(this.getHostActivity()).applyCheckBoxStyle(serviceBox, this.getHostActivity());

			// Keeps epgBox equal to whether any bouquet box is checked, so EPG never stays on with
			// no bouquets selected.
			serviceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!epgBox.isChecked()) {
							// The EPG listener is removed while epgBox is set here. Otherwise
							// DataUpdateCheckAllListener would fire and check or uncheck every
							// bouquet, overriding the single click. A fresh listener is attached
							// right after.
							epgBox.setOnCheckedChangeListener(null);
							epgBox.setChecked(true);
							epgBox.setOnCheckedChangeListener(new DataUpdateCheckAllListener(DataUpdateDialog2.this));
						}
					} else {
						// Scans all bouquet boxes after an uncheck. For example, with three
						// checked and one unchecked, two remain, so EPG stays on; unchecking the
						// last one leaves none, so EPG turns off.
						boolean needCheck = false;
						for (ServiceList c : serviceBoxes.keySet())
							if (serviceBoxes.get(c).isChecked()) {
								needCheck = true;
							}

						epgBox.setOnCheckedChangeListener(null);
						epgBox.setChecked(needCheck);
						epgBox.setOnCheckedChangeListener(new DataUpdateCheckAllListener(DataUpdateDialog2.this));

					}
					// Reapplies the checkbox style to the toggled box after every change, just as
					// it was applied when the box was created.
					AppSettings.getInstanceWithContext(DataUpdateDialog2.this.getHostActivity()).applyCheckBoxStyle(((CheckBox) buttonView),
							DataUpdateDialog2.this.getHostActivity());
				}

			});

			linearLayoutServices.addView(serviceBox);
			this.serviceBoxes.put(b, serviceBox);
		}

		// Attached only after epgBox and every bouquet box have their initial states. As a result,
		// restoring those states above never triggered a check-all or an EPG update.
		epgBox.setOnCheckedChangeListener(new DataUpdateCheckAllListener(this));

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(),
				AppSettings.getInstanceWithContext(this.getHostActivity()).getAlertDialogTheme());
		builder.setTitle(R.string.update_data_title).setView(dialogView).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Saving comes first, so the chosen content becomes the starting state of
						// the next dialog whatever the service later does.
						saveSettings();

						Intent t = new Intent(getHostActivity(), BackgroundService.class);
						t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						t.putExtra("UPDATE_EPG", epgBox.isChecked());
						t.putExtra("UPDATE_TIMER", timerBox.isChecked());
						t.putExtra("UPDATE_MOVIES", movieBox.isChecked());
						t.putExtra("UPDATE_MOVIELOCATIONS", movieLocationBox.isChecked());
						// NO_MOVIES_UPDATE is true only when both the movies box and the
						// movie-locations box are off.
						t.putExtra("NO_MOVIES_UPDATE", !movieLocationBox.isChecked() && !movieBox.isChecked());
						t.putExtra("UPDATE_TAGS", tagsBox.isChecked());

						t.putExtra("UPDATE_PROVIDER", providerBox.isChecked());
						// Picons are always excluded from this update.
						t.putExtra("UPDATE_PICONS", false);
						t.putExtra("UPDATE_BOUQUETS", bouquetsBox.isChecked());
						t.putExtra("UPDATE_COVER", coverBox.isChecked());

						// Each bouquet adds a boolean extra keyed by its groupName. If two
						// bouquets share a groupName they share one key, and whichever is iterated
						// later wins.
						for (ServiceList b : serviceBoxes.keySet()) {
							t.putExtra(b.groupName, serviceBoxes.get(b).isChecked());

						}

						// Queued tasks are cancelled and any running BackgroundService is stopped
						// before the service is started again with the new intent.
						TaskManager.getInstance(getHostActivity()).cancelAll();
						getHostActivity().stopService(new Intent(getHostActivity(), BackgroundService.class));
						Context context = getHostActivity();
						// Background services must be started in the foreground from Android O on
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(t);
						} else {
							context.startService(t);
						}

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})

				.setNeutralButton(R.string.default_dataupdate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Loads the plain, non-_LAST preferences with the same fallback defaults
						// as the restore in onCreateDialog. saveSettings then copies them into the
						// _LAST keys, so the next opening also starts from these defaults.
						timerBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TIMER"), true));
						movieBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIES"), true));
						movieLocationBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIELOCATIONS"), false));
						tagsBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TAGS"), true));
						providerBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_PROVIDER"), false));
						coverBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_COVER"), false));
						epgBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_EPG"), true));
						bouquetsBox.setChecked(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).getPrefs()
								.getBoolean(ProfilePreferences.initialize(DataUpdateDialog2.this.getHostActivity()).resolveKey("DATAUPDATE_CONTENT_BOUQUETS"), true));

						saveSettings();

						// Hands over to DataUpdateDialog with useLastSettings false, on the same
						// fragment manager. This dialog itself closes because AlertDialog buttons
						// dismiss it.
						FragmentManager fragmentManager = DataUpdateDialog2.this.getFragmentManager();
						DataUpdateDialog gDialog = new DataUpdateDialog();
						gDialog.hostActivity = DataUpdateDialog2.this.getActivity();
						gDialog.useLastSettings = false;
						gDialog.show(fragmentManager, "fragment_dataupdate_dialog");
					}
				});

		return builder.create();
	}

}
