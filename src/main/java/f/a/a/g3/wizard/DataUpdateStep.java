/*
 * Wizard step that lets the user choose what the data update covers: timers, movies, tags, covers
 * and EPG, plus one checkbox per bouquet built at runtime. onViewReady restores earlier choices
 * from the profile preferences when applyDirectly is set, then rebuilds the bouquet checkboxes
 * into the shared static serviceCheckBoxes map. The EPG checkbox and the bouquet checkboxes keep
 * each other in step through listeners. allowsBack either writes the choices back to the
 * preferences or passes them to BackgroundService as intent extras. rootView and serviceCheckBoxes
 * are static, so they hold the widgets of the most recent view.
 */
package f.a.a.g3.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import app.task.TaskManager;
import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.data.ServiceList;
import app.ui.base.BaseFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataUpdateStep extends BaseFragment implements PropertyChangeListener {

    /**
     * Keyed by bouquet; filled by onViewReady and read by allowsBack and both checkbox listeners.
     * Because it is static it outlives a single view, so onViewReady must clear and rebuild it
     * each time. Iteration follows HashMap order, not bouquet order.
     */
    public static final Map<ServiceList, CheckBox> serviceCheckBoxes = new HashMap<>();
    /**
     * Set in onViewReady; allowsBack looks every checkbox up through it, so onViewReady must have
     * run before allowsBack is called.
     */
    public static View rootView;
    // true: store the selection in the preferences, false: start the data update right away
    public static boolean applyDirectly = true;

    /**
     * Reads the five content checkboxes and the bouquet checkboxes from the current view and,
     * depending on applyDirectly, saves them or hands them to BackgroundService; it returns true
     * in both branches.
     */
    @Override
    public boolean allowsBack() {
        CheckBox checkbox_epg = (CheckBox) rootView.findViewById(R.id.checkBoxEPG);
        CheckBox checkbox_movies = (CheckBox) rootView.findViewById(R.id.checkBoxMovies);
        CheckBox checkbox_tags = (CheckBox) rootView.findViewById(R.id.checkBoxTags);
        CheckBox checkbox_timer = (CheckBox) rootView.findViewById(R.id.checkBoxTimer);
        CheckBox checkbox_cover = (CheckBox) rootView.findViewById(R.id.checkBoxCover);

        if (applyDirectly) {
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("DATAUPDATE_CONTENT_TIMER", checkbox_timer.isChecked());
            // Bouquets are not offered as a choice here and are always saved as enabled, matching
            // UPDATE_BOUQUETS true in the other branch.
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("DATAUPDATE_CONTENT_BOUQUETS", true);
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("DATAUPDATE_CONTENT_MOVIES", checkbox_movies.isChecked());
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("DATAUPDATE_CONTENT_TAGS", checkbox_tags.isChecked());
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("DATAUPDATE_CONTENT_COVER", checkbox_cover.isChecked());

            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("DATAUPDATE_CONTENT_EPG", checkbox_epg.isChecked());

            // The bouquet selection is stored only while EPG is on. With EPG off an empty string
            // is saved instead, which onViewReady never parses because it reads the list only
            // while EPG is checked.
            if (checkbox_epg.isChecked()) {
                // comma separated list, commas inside group names are escaped
                String groupNames = "";
                // Joins the checked bouquet names with commas, after replacing any comma inside a
                // name with the #31# marker. For example, checked "News" and "A,B" give
                // "News,A#31#B", in map order. With no bouquet checked the result stays the empty
                // string.
                for (ServiceList s : serviceCheckBoxes.keySet()) {
                    if (serviceCheckBoxes.get(s).isChecked()) {
                        if (groupNames.length() == 0)
                            groupNames = s.groupName.replace(",", "#31#");
                        else
                            groupNames = new StringBuilder(groupNames).append(",").append(s.groupName.replace(",", "#31#")).toString();
                    }
                }

                ProfilePreferences.initialize(getWizardActivity()).setStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", groupNames);
            } else {
                ProfilePreferences.initialize(getWizardActivity()).setStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", "");
            }

        } else {
            // Each choice goes in as a boolean extra; picons are always off and bouquets always
            // on.
            Intent i = new Intent(getWizardActivity(), BackgroundService.class);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("UPDATE_EPG", checkbox_epg.isChecked());
            i.putExtra("UPDATE_TIMER", checkbox_timer.isChecked());
            i.putExtra("UPDATE_MOVIES", checkbox_movies.isChecked());
            i.putExtra("UPDATE_TAGS", checkbox_tags.isChecked());
            i.putExtra("UPDATE_PICONS", false);
            i.putExtra("UPDATE_BOUQUETS", true);
            i.putExtra("UPDATE_COVER", checkbox_cover.isChecked());

            // Every bouquet adds one extra keyed by its own group name, holding true or false, so
            // the selection can be read per name.
            for (ServiceList s : serviceCheckBoxes.keySet()) {
                i.putExtra(s.groupName, serviceCheckBoxes.get(s).isChecked());
            }

            // Pending tasks are cancelled and any running instance of the service is stopped
            // before the new intent is sent, so the update starts with these extras.
            TaskManager.getInstance(getWizardActivity()).cancelAll();
            getWizardActivity().stopService(new Intent(getWizardActivity(), BackgroundService.class));
            AppSettings.getInstanceWithContext(getWizardActivity());
            Context context = getWizardActivity();
            // From Android O on, a background start must go through startForegroundService; older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        return true;
    }

    /**
     * Restores the checkbox states and adds one checkbox per bouquet to linearLayoutServices.
     * allowsBack relies on the static rootView and map that are set here.
     */
    @Override
    public void onViewReady(View rootView) {
        DataUpdateStep.rootView = rootView;

        bindEpgCheckBox(rootView);

        Enigma2Client.getInstance().resources = getResourcesSafe();

        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);

        final CheckBox checkbox_epg = (CheckBox) rootView.findViewById(R.id.checkBoxEPG);
        CheckBox checkbox_movies = (CheckBox) rootView.findViewById(R.id.checkBoxMovies);
        CheckBox checkbox_tags = (CheckBox) rootView.findViewById(R.id.checkBoxTags);
        CheckBox checkbox_timer = (CheckBox) rootView.findViewById(R.id.checkBoxTimer);
        CheckBox checkbox_cover = (CheckBox) rootView.findViewById(R.id.checkBoxCover);

        LinearLayout linearLayoutServices = (LinearLayout) rootView.findViewById(R.id.linearLayoutServices);

        ArrayList<String> bouquetsToUpdate = new ArrayList<>();

        // Saved values are restored only in the preferences mode. Otherwise the five checkboxes
        // keep their layout state, and bouquetsToUpdate stays empty, so no bouquet starts checked.
        // Defaults are timer, movies, tags and EPG on, and cover off.
        if (applyDirectly) {
            String key = ProfilePreferences.initialize(getWizardActivity()).resolveKey("DATAUPDATE_CONTENT_TIMER");
            checkbox_timer.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(key, true));
            key = ProfilePreferences.initialize(getWizardActivity()).resolveKey("DATAUPDATE_CONTENT_MOVIES");
            checkbox_movies.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(key, true));
            key = ProfilePreferences.initialize(getWizardActivity()).resolveKey("DATAUPDATE_CONTENT_TAGS");
            checkbox_tags.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(key, true));
            key = ProfilePreferences.initialize(getWizardActivity()).resolveKey("DATAUPDATE_CONTENT_COVER");
            checkbox_cover.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(key, false));

            // The EPG listener is detached while its saved state is applied, so that restoring it
            // does not check or uncheck every bouquet box. bindEpgCheckBox reattaches it right
            // after.
            checkbox_epg.setOnCheckedChangeListener(null);

            key = ProfilePreferences.initialize(getWizardActivity()).resolveKey("DATAUPDATE_CONTENT_EPG");
            checkbox_epg.setChecked(ProfilePreferences.initialize(getWizardActivity()).getPrefs().getBoolean(key, true));
            bindEpgCheckBox(rootView);

            if (checkbox_epg.isChecked()) {
                // "ALL" is the default when nothing is stored and selects every bouquet. Any other
                // value is split on commas, so "News,Sports" gives two names, which are then
                // matched exactly against group names below.
                String bouquetsToUpdateString = ProfilePreferences.initialize(getWizardActivity()).getStringPref("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");

                if (bouquetsToUpdateString.equals("ALL")) {
                    for (ServiceList s : AppSettings.getInstanceWithContext(getWizardActivity()).getBouquets()) {
                        bouquetsToUpdate.add(s.groupName);
                    }
                } else {
                    String[] split = bouquetsToUpdateString.split(",");
                    Collections.addAll(bouquetsToUpdate, split);
                }
            }
        }

        if (AppSettings.getInstanceWithContext(getWizardActivity()).isVersionOne()) {
            TextView textViewDataUpdate = (TextView) rootView.findViewById(R.id.textViewDataUpdate);
            textViewDataUpdate.setText(R.string.choose_data_update_wizard_free);
        }

        // Boxes from an earlier view may still be in the static map. Their listeners are removed
        // and they are taken out of the layout before the map is cleared, so afterwards it holds
        // only this view's boxes.
        for (ServiceList s : serviceCheckBoxes.keySet()) {
            CheckBox checkBox = serviceCheckBoxes.get(s);
            checkBox.setOnCheckedChangeListener(null);
            linearLayoutServices.removeView(checkBox);
        }

        serviceCheckBoxes.clear();

        for (ServiceList s : AppSettings.getInstanceWithContext(getWizardActivity()).getBouquets()) {
            // Each bouquet gets a checkbox in the wizard checkbox style. Below Lollipop its button
            // is tinted white for both the enabled and disabled states through the support tint
            // list.
            final AppCompatCheckBox checkBox = new AppCompatCheckBox(new ContextThemeWrapper(getWizardActivity(), R.style.WizardFormLabelCheckboxWizard));

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList colorStateList;
                colorStateList = new ColorStateList(
                        new int[][]
                                {
                                        new int[]{-android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled},
                                },
                        new int[]
                                {
                                        Color.WHITE,
                                        Color.WHITE,
                                }
                );
                checkBox.setSupportButtonTintList(colorStateList);

            }

            checkBox.setText(s.groupName);
            checkBox.setTextColor(Color.WHITE);

            // Starts checked only if its exact group name is in bouquetsToUpdate.
            checkBox.setChecked(bouquetsToUpdate.indexOf(s.groupName) >= 0);

            AppSettings.getInstanceWithContext(getWizardActivity()).applyCheckBoxStyle(checkBox, getWizardActivity());

            // Keeps the EPG checkbox in step. Checking any bouquet turns EPG on, and unchecking
            // one sets EPG to whether any bouquet is still checked. The EPG listener is detached
            // around each change, so these updates do not cascade back into all the bouquet boxes.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                    if (checked) {
                        if (!checkbox_epg.isChecked()) {
                            checkbox_epg.setOnCheckedChangeListener(null);
                            checkbox_epg.setChecked(true);
                            bindEpgCheckBox(rootView);
                        }
                    } else {
                        // Becomes true as soon as any one bouquet is still checked; with none
                        // checked, EPG is turned off.
                        boolean allChecked = false;
                        for (ServiceList s : serviceCheckBoxes.keySet()) {
                            if (serviceCheckBoxes.get(s).isChecked()) {
                                allChecked = true;
                            }
                        }

                        checkbox_epg.setOnCheckedChangeListener(null);
                        checkbox_epg.setChecked(allChecked);
                        bindEpgCheckBox(rootView);
                    }

                    AppSettings.getInstanceWithContext(getWizardActivity()).applyCheckBoxStyle(checkBox, getWizardActivity());

                }
            });

            linearLayoutServices.addView(checkBox);
            serviceCheckBoxes.put(s, checkBox);
        }
    }

    /**
     * Attaches the listener that copies the EPG state onto every bouquet checkbox in the map.
     * Callers detach it with a null listener before changing EPG themselves, then call this to
     * restore it. When EPG is unchecked, each bouquet listener fires in turn, and the last one,
     * finding none left checked, leaves EPG unchecked.
     */
    public final void bindEpgCheckBox(View rootView) {
        final CheckBox epgCheckbox = (CheckBox) rootView.findViewById(R.id.checkBoxEPG);
        epgCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (checked) {
                    for (ServiceList s : serviceCheckBoxes.keySet()) {
                        serviceCheckBoxes.get(s).setChecked(true);
                    }

                } else {
                    for (ServiceList s : serviceCheckBoxes.keySet()) {
                        serviceCheckBoxes.get(s).setChecked(false);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes this fragment from the AppSettings listeners it was added to in onViewReady
        // before the view is torn down.
        AppSettings.getInstanceWithContext(getWizardActivity()).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizard_06_dataupdate_detail;
    }

    /**
     * Required by PropertyChangeListener; all events are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
