/*
 * Shows a dialog for choosing which kinds of receiver data to update: EPG, timers, bouquets,
 * movies, movie locations, tags, provider and cover. It also offers one checkbox per service group
 * (bouquet). onCreateDialog loads the checkbox states from profile preferences and builds the
 * group checkboxes. It then links them to the EPG checkbox in both directions. saveSettings writes
 * the states back, and useLastSettings decides which set of keys is used and whether OK only saves
 * or also restarts BackgroundService with the selection as intent extras. The neutral button
 * resets the values, saves them and reopens a fresh copy of the dialog.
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

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.task.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUpdateDialog extends ActivityDialogFragment {

    /**
     * Master EPG box: checking any group box turns it on, and unchecking the last group box turns
     * it off. When the user toggles it, it is handled by CheckAllListener.
     */
    public CheckBox epgCheckBox;
    public CheckBox timerCheckBox;
    public CheckBox bouquetsCheckBox;
    public CheckBox moviesCheckBox;
    public CheckBox movieLocationsCheckBox;
    public CheckBox tagsCheckBox;
    public CheckBox providerCheckBox;
    public CheckBox coverCheckBox;
    /**
     * One checkbox per group returned by getBouquets, filled in onCreateDialog. It is read by
     * saveSettings, by the group listeners and by the OK handler to build per-group intent extras.
     */
    public final Map<ServiceList, CheckBox> checkBoxes = new HashMap<>();
    /**
     * Set by the caller before show. When true, the dialog edits the unsuffixed preference keys,
     * hides the bouquet controls and only saves on OK. When false, it edits the _LAST keys and
     * also starts an update.
     */
    public boolean useLastSettings = false;

    /**
     * Needs onCreateDialog to have run first, because every checkbox field is dereferenced here.
     */
    public void saveSettings() {
        if (this.useLastSettings) {
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_TIMER", this.timerCheckBox.isChecked());
            // In this mode the bouquet entry is stored as true whatever its checkbox shows; the
            // checkbox is hidden in this mode anyway.
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_BOUQUETS", true);
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIES", this.moviesCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIELOCATIONS", this.movieLocationsCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_TAGS", this.tagsCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_PROVIDER", this.providerCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_COVER", this.coverCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_EPG", this.epgCheckBox.isChecked());

            // The selected group names are persisted only in this mode and only while EPG is
            // checked. For example, groups "News, Sports" and "Movies" become "News#31#
            // Sports,Movies". Because HashMap iteration order is unspecified, the order in the
            // string can vary, but onCreateDialog only tests membership.
            if (this.epgCheckBox.isChecked()) {
                String groups = "";

                for (ServiceList group : this.checkBoxes.keySet()) {
                    if (this.checkBoxes.get(group).isChecked()) {
                        // Commas inside a name are replaced by the #31# marker so that the comma
                        // can act as the list separator. The first name is stored without a
                        // leading comma.
                        if (groups.length() == 0) groups = group.groupName.replace(",", "#31#");
                        else
                            groups = new StringBuilder(groups + ",").append(group.groupName.replace(",", "#31#")).toString();
                    }
                }

                ProfilePreferences.initialize(getHostActivity()).setStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", groups);


            } else {
                // With EPG off, the group list is cleared to an empty string. An empty string does
                // not match the "ALL" default on the next load.
                ProfilePreferences.initialize(getHostActivity()).setStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", "");
            }
        } else {

            // In this mode the group selection is not persisted. It only travels in the update
            // intent built by the OK handler.
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_TIMER_LAST", this.timerCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_BOUQUETS_LAST", this.bouquetsCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIES_LAST", this.moviesCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST", this.movieLocationsCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_TAGS_LAST", this.tagsCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_PROVIDER_LAST", this.providerCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_COVER_LAST", this.coverCheckBox.isChecked());
            ProfilePreferences.initialize(getHostActivity()).setBooleanPref("DATAUPDATE_CONTENT_EPG_LAST", this.epgCheckBox.isChecked());

        }
    }

    /**
     * Builds the view, restores state from preferences, creates one checkbox per group and wires
     * the three buttons. The order matters: the EPG listener is attached only after all setChecked
     * calls on it, so restoring state does not fire CheckAllListener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), AppSettings.getInstanceWithContext(getHostActivity()).getAlertDialogTheme());
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        // Inflated with a null parent because AlertDialog.setView supplies the container.
        View dialogView = inflater.inflate(R.layout.fragment_dialog_dataupdate, null);

        this.epgCheckBox = dialogView.findViewById(R.id.checkBoxEPG);
        this.moviesCheckBox = dialogView.findViewById(R.id.checkBoxMovies);
        this.movieLocationsCheckBox = dialogView.findViewById(R.id.checkBoxMovieLocations);
        this.tagsCheckBox = dialogView.findViewById(R.id.checkBoxTags);
        this.timerCheckBox = dialogView.findViewById(R.id.checkBoxTimer);
        this.coverCheckBox = dialogView.findViewById(R.id.checkBoxCover);
        this.providerCheckBox = dialogView.findViewById(R.id.checkBoxProvider);
        this.bouquetsCheckBox = dialogView.findViewById(R.id.checkBoxBouquets);

        TableRow tableRowCB = dialogView.findViewById(R.id.tableRowTitleBqs);
        LinearLayout mLinearBqs = dialogView.findViewById(R.id.linearLayoutServices);
        List<String> bqList = new ArrayList<>();

        // Load settings
        if (this.useLastSettings) {
            // Defaults for a profile with no stored values: timer, movies, tags, EPG and bouquets
            // on; movie locations, provider and cover off.
            this.timerCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TIMER"), true));
            this.moviesCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIES"), true));
            this.movieLocationsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIELOCATIONS"), false));
            this.tagsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TAGS"), true));
            this.providerCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_PROVIDER"), false));
            this.coverCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_COVER"), false));
            this.epgCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_EPG"), true));
            this.bouquetsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_BOUQUETS"), true));

        } else {
            // Same defaults as the unsuffixed keys, but read from the _LAST set used when
            // useLastSettings is false.
            this.timerCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TIMER_LAST"), true));
            this.moviesCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIES_LAST"), true));
            this.movieLocationsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST"), false));
            this.tagsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TAGS_LAST"), true));
            this.providerCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_PROVIDER_LAST"), false));
            this.coverCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_COVER_LAST"), false));
            this.epgCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_EPG_LAST"), true));
            this.bouquetsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_BOUQUETS_LAST"), true));

        }

        // Hide bouquet related elements
        if (this.useLastSettings) {
            // In this mode bouquets are always saved as true, so the checkbox and its title row
            // are hidden.
            this.bouquetsCheckBox.setVisibility(View.GONE);
            tableRowCB.setVisibility(View.GONE);
        }

        // Fill services if necessary
        if (this.epgCheckBox.isChecked()) {
            // The unsuffixed key is read in both modes. A profile that never saved a selection
            // gets "ALL", which pre-checks every current group.
            String epgServices = ProfilePreferences.initialize(getHostActivity()).getStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");
            if (epgServices.equals("ALL")) {
                // Load groups for initialization
                List<ServiceList> groups = AppSettings.getInstanceWithContext(getHostActivity()).getBouquets();
                for (ServiceList group : groups) {
                    bqList.add(group.groupName);
                }
            } else {
                // Fill services from setting
                String[] groups = epgServices.split(",");
                for (String group : groups) {
                    bqList.add(group.replace("#31#", ","));
                }
            }
        }

        // Load groups
        List<ServiceList> groups = AppSettings.getInstanceWithContext(getHostActivity()).getBouquets();
        // Groups are matched to the saved selection by name only. Groups sharing a name are
        // therefore checked or unchecked together.
        for (ServiceList group : groups) {
            // Each checkbox is created at runtime with the themed wrapper, so it takes
            // WizardFormLabelCheckbox styling, then gets the app's checkbox style on top.
            CheckBox cb = new CheckBox(new ContextThemeWrapper(getHostActivity(), R.style.WizardFormLabelCheckbox));

            cb.setText(group.groupName);
            cb.setTextColor(AppSettings.getInstanceWithContext(getHostActivity()).getColor2(R.attr.color_text_title));
            cb.setChecked(bqList.indexOf(group.groupName) >= 0);

            AppSettings.getInstanceWithContext(getHostActivity()).applyCheckBoxStyle(cb, getHostActivity());

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a group implies that EPG must be updated, so the master box is
                    // switched on.
                    if (isChecked) {
                        if (!epgCheckBox.isChecked()) {
                            // The listener is detached around setChecked so that this programmatic
                            // change does not run CheckAllListener. It is then reattached as a new
                            // instance.
                            epgCheckBox.setOnCheckedChangeListener(null);
                            epgCheckBox.setChecked(true);
                            epgCheckBox.setOnCheckedChangeListener(new CheckAllListener(DataUpdateDialog.this));
                        }
                    } else {
                        // On uncheck, the map is scanned at event time; this box already reports
                        // unchecked. For example, with three groups and only this one checked
                        // before, anySelected ends false and EPG is turned off.
                        boolean anySelected = false;
                        for (ServiceList group : checkBoxes.keySet()) {
                            if (checkBoxes.get(group).isChecked()) {
                                anySelected = true;
                            }
                        }

                        epgCheckBox.setOnCheckedChangeListener(null);
                        epgCheckBox.setChecked(anySelected);
                        epgCheckBox.setOnCheckedChangeListener(new CheckAllListener(DataUpdateDialog.this));
                    }

                    // Style is reapplied after every state change, presumably because
                    // applyCheckBoxStyle depends on the checked state.
                    AppSettings.getInstanceWithContext(getHostActivity()).applyCheckBoxStyle(cb, getHostActivity());
                }
            });

            mLinearBqs.addView(cb);

            // The entry is added after the listener is attached. The listener reads the map only
            // when an event occurs, so it sees every group created in this loop.
            this.checkBoxes.put(group, cb);
        }

        // Attached only now, so the setChecked calls made while restoring state above did not
        // trigger it.
        this.epgCheckBox.setOnCheckedChangeListener(new CheckAllListener(this));

        // Add action buttons
        builder.setTitle(R.string.update_data_title).setView(dialogView).setCancelable(true).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Settings are saved in both modes before the update is considered, so the
                        // next opening restores this selection.
                        saveSettings();

                        // Only the non-default mode starts an update; the other mode just saves.
                        if (!useLastSettings) {
                            // Trigger update
                            Intent intent = new Intent(getHostActivity(), BackgroundService.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("UPDATE_EPG", epgCheckBox.isChecked());
                            intent.putExtra("UPDATE_TIMER", timerCheckBox.isChecked());
                            intent.putExtra("UPDATE_MOVIES", moviesCheckBox.isChecked());
                            intent.putExtra("UPDATE_MOVIELOCATIONS", movieLocationsCheckBox.isChecked());
                            // True only when both movies and movie locations are unchecked.
                            intent.putExtra("NO_MOVIES_UPDATE", !movieLocationsCheckBox.isChecked() && !moviesCheckBox.isChecked());
                            intent.putExtra("UPDATE_TAGS", tagsCheckBox.isChecked());
                            intent.putExtra("UPDATE_PROVIDER", providerCheckBox.isChecked());
                            // Picons are never requested from this dialog.
                            intent.putExtra("UPDATE_PICONS", false);
                            intent.putExtra("UPDATE_BOUQUETS", bouquetsCheckBox.isChecked());
                            intent.putExtra("UPDATE_COVER", coverCheckBox.isChecked());

                            // Each group's state is sent as a boolean extra keyed by its display
                            // name. If two groups share a name, only one of their values remains
                            // in the intent.
                            for (ServiceList group : checkBoxes.keySet()) {
                                intent.putExtra(group.groupName, checkBoxes.get(group).isChecked());
                            }

                            // Stop current updates in progress
                            TaskManager.getInstance(getHostActivity()).cancelAll();
                            getHostActivity().stopService(new Intent(getHostActivity(), BackgroundService.class));

                            Context context = getHostActivity();
                            // From Android 8.0 (API 26), background service starts must go through
                            // startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(intent);
                            } else {
                                context.startService(intent);
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog; nothing is saved.
                dialog.cancel();
            }
        }).setNeutralButton(R.string.default_dataupdate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // In this mode the unsuffixed keys are being edited, so fixed values are
                        // used: timer, EPG and bouquets on, everything else off. These differ from
                        // the load defaults for movies and tags.
                        if (useLastSettings) {
                            timerCheckBox.setChecked(true);
                            moviesCheckBox.setChecked(false);
                            movieLocationsCheckBox.setChecked(false);
                            tagsCheckBox.setChecked(false);
                            providerCheckBox.setChecked(false);
                            coverCheckBox.setChecked(false);
                            epgCheckBox.setChecked(true);
                            bouquetsCheckBox.setChecked(true);

                        } else {
                            // In the other mode, the unsuffixed keys are copied into the
                            // checkboxes, so saveSettings then writes them into the _LAST set.
                            timerCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TIMER"), true));
                            moviesCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIES"), true));
                            movieLocationsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIELOCATIONS"), false));
                            tagsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_TAGS"), true));
                            providerCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_PROVIDER"), false));
                            coverCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_COVER"), false));
                            epgCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_EPG"), true));
                            bouquetsCheckBox.setChecked(ProfilePreferences.initialize(getHostActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getHostActivity()).resolveKey("DATAUPDATE_CONTENT_BOUQUETS"), true));

                        }

                        // Saving persists the reset, so the reopened dialog reads it back from
                        // preferences.
                        saveSettings();

                        // AlertDialog buttons dismiss the dialog after the click, so a new
                        // instance in the same mode is shown to display the reset values.
                        FragmentManager fm = getFragmentManager();
                        DataUpdateDialog frag = new DataUpdateDialog();
                        frag.hostActivity = DataUpdateDialog.this.getActivity();
                        frag.useLastSettings = DataUpdateDialog.this.useLastSettings;
                        frag.show(fm, "fragment_dataupdate_dialog");
                    }
                });

        // Returns the dialog unshown; the fragment machinery displays it.
        final AlertDialog d = builder.create();

        return d;
    }
}
