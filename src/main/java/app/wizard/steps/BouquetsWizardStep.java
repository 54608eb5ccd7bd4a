/*
 * Shows one checkbox per bouquet loaded from AppSettings plus a "select all" box, and saves the
 * references of unchecked bouquets as the excluded set. onViewReady reads the saved set, rebuilds
 * the bouquet boxes into the static map, and wires the listeners both ways. The select-all box
 * drives every bouquet box through BouquetSelectAllListener, and each bouquet box resyncs the
 * select-all box. allowsBack later reads the same static map, so it depends on onViewReady having
 * filled it.
 */
package app.wizard.steps;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.billing.ProfilePreferences;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.ui.base.BaseFragment;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wizard step 04: selection of the bouquets to display. Builds a checkbox per
 * bouquet and stores the unchecked bouquet references as excluded bouquets.
 */
public class BouquetsWizardStep extends BaseFragment implements PropertyChangeListener {

    /**
     * Static so BouquetSelectAllListener can reach it; it outlives any one view and is cleared and
     * refilled on each onViewReady.
     */
    public final static Map<ServiceList, CheckBox> bouquetCheckBoxes = new HashMap<ServiceList, CheckBox>();

    /**
     * On step exit. Collects the unchecked bouquets as the excluded set, saves it and
     * resets the settings state.
     */
    @Override
    public boolean allowsBack() {
        // Stores serviceRef, not the displayed groupName; an empty set makes onViewReady check
        // every box next time.
        Set<String> excluded = new HashSet<String>();

        for (ServiceList service : bouquetCheckBoxes.keySet()) {
            CheckBox currentCheckBox = bouquetCheckBoxes.get(service);
            if (!currentCheckBox.isChecked())
                excluded.add(service.serviceRef);
        }

        ProfilePreferences.initialize(getWizardActivity()).setStringSetPref("excluded_bouquets", excluded);
        AppSettings.getInstanceWithContext(getWizardActivity()).reset();

        return true;
    }

    /**
     * On step enter builds the "select all" checkbox and one checkbox per
     * bouquet, restoring the previously excluded set.
     */
    @Override
    public void onViewReady(final View rootView) {
        Enigma2Client.getInstance().resources = getResourcesSafe();
        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);
        final CheckBox cb_epg_select = (CheckBox) rootView.findViewById(R.id.checkBoxEPG);

        ProfilePreferences prefs = ProfilePreferences.initialize(getWizardActivity());
        // The name goes through resolveKey before the raw SharedPreferences read; the null default
        // marks a set that was never saved, which is treated like an empty one below.
        String excludedKey = prefs.resolveKey("excluded_bouquets");
        Set<String> excluded = prefs.getPrefs().getStringSet(excludedKey, null);
        // Select-all starts checked only when nothing is excluded; a saved set such as {refA}
        // leaves it unchecked.
        cb_epg_select.setChecked((excluded == null || excluded.size() == 0));
        // Attached after setChecked so restoring the state does not push it to the bouquet boxes.
        cb_epg_select.setOnCheckedChangeListener(new BouquetSelectAllListener(this));

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.linearLayoutServices);

        // Names of the bouquets that are not excluded
        List<String> services = new ArrayList<String>();
        // Membership is tested by serviceRef, but kept bouquets are recorded by groupName for the
        // match below; a null set keeps every bouquet.
        for (ServiceList service : AppSettings.getInstanceWithContext(getWizardActivity()).loadEntries(ProfilePreferences.initialize(getWizardActivity()).getActiveProfileIfOther())) {
            if (excluded == null || !excluded.contains(service.serviceRef))
                services.add(service.groupName);
        }

        // Remove existing checkboxes
        for (ServiceList service : bouquetCheckBoxes.keySet()) {
            CheckBox currentCheckBox = bouquetCheckBoxes.get(service);
            // Boxes from an earlier build lose their listener before removal so they no longer
            // react, then the map is emptied.
            currentCheckBox.setOnCheckedChangeListener(null);
            ll.removeView(currentCheckBox);
        }

        bouquetCheckBoxes.clear();

        for (ServiceList service : AppSettings.getInstanceWithContext(getWizardActivity()).loadEntries(ProfilePreferences.initialize(getWizardActivity()).getActiveProfileIfOther())) {
            final AppCompatCheckBox cb = new AppCompatCheckBox(new ContextThemeWrapper(getWizardActivity(), R.style.WizardFormLabelCheckboxWizard));
            if (Build.VERSION.SDK_INT < 21) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled}, // disabled
                                new int[]{android.R.attr.state_enabled} // enabled
                        },
                        new int[]{
                                Color.WHITE, // disabled
                                Color.WHITE // enabled
                        }
                );
            }

            cb.setText(service.groupName);
            cb.setTextColor(Color.WHITE);
            // Checked when the bouquet's name was kept above, so a bouquet whose serviceRef is in
            // the excluded set starts unchecked.
            cb.setChecked(services.indexOf(service.groupName) >= 0);

            AppSettings.getInstanceWithContext(getWizardActivity()).applyCheckBoxStyle(cb, getWizardActivity());
            // Set after the initial check state, so creating the box does not fire it.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Recomputes whether every box in the map is checked, including this one.
                    boolean allChecked = true;
                    for (ServiceList service : bouquetCheckBoxes.keySet()) {
                        if (!bouquetCheckBoxes.get(service).isChecked())
                            allChecked = false;
                    }
                    // The select-all listener is detached while syncing; otherwise unchecking one
                    // bouquet would set select-all to false, and its listener would then uncheck
                    // every bouquet. During a bulk toggle each changed box passes through here, so
                    // select-all may flip briefly, but the last changed box sees the final state.
                    cb_epg_select.setOnCheckedChangeListener(null);
                    cb_epg_select.setChecked(allChecked);
                    cb_epg_select.setOnCheckedChangeListener(new BouquetSelectAllListener(BouquetsWizardStep.this));
                    AppSettings.getInstanceWithContext(getWizardActivity()).applyCheckBoxStyle(cb, getWizardActivity());
                }
            });

            ll.addView(cb);
            bouquetCheckBoxes.put(service, cb);
        }
    }

    /**
     * Removes the property listener before the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // Undoes the addPropertyListener call from onViewReady by removing this fragment from the
        // settings object's listener list directly.
        AppSettings.getInstanceWithContext(getWizardActivity()).listeners.remove(this);
        super.onDestroyView();
    }

    /**
     * Intentionally empty; present for the PropertyChangeListener contract.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizardplayer_04_bouquets;
    }
}
