/*
 * Wizard page for creating or editing a profile's name, type and auto-switch flag in
 * ProfilePreferences. onViewReady stores the inflated view in the static currentView and makes the
 * profile active, creating a new id first when newProfileFlag is set. It then fills the controls
 * from the stored values. allowsBack later reads the same controls through currentView and saves
 * them only when the name is non-empty, so it must run after onViewReady. Profile id 0 is the
 * default profile: its type controls are hidden and its type is saved as "Default".
 */
package app.wizard.steps;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;

public class ProfileWizardPage extends BaseFragment {

    /**
     * Shared between onViewReady and allowsBack; it holds the view of the most recently shown
     * page.
     */
    public static View currentView;

    @Override
    public boolean allowsBack() {
        // Controls are looked up in currentView, not in a view passed in.
        EditText editTextWizardProfileName = ((EditText) currentView.findViewById(R.id.editTextWizardProfileName));

        RadioButton radioButtonProfileExternal = (RadioButton) currentView.findViewById(R.id.radioButtonProfileExternal);
        RadioButton radioButtonStreamingProfile = (RadioButton) currentView.findViewById(R.id.radioButtonStreamingProfile);

        // Commas are removed only for this check, so a name made only of commas is refused with
        // false, while a valid name is stored with its commas.
        if (editTextWizardProfileName.getText().toString().replace(",", "").length() > 0) {

            if (getWizardActivityOrNew().newProfileFlag) {
                // A new profile is added under the id that onViewReady created; an existing one is
                // renamed.
                ProfilePreferences.initialize(getWizardActivity()).addProfile(getWizardActivityOrNew().profileId, editTextWizardProfileName.getText().toString());
                // Cleared so that a second call renames the profile instead of adding it again.
                getWizardActivityOrNew().newProfileFlag = false;
            } else {
                ProfilePreferences.initialize(getWizardActivity()).renameProfile(getWizardActivityOrNew().profileId, editTextWizardProfileName.getText().toString());
            }

            ProfilePreferences.initialize(getWizardActivity()).setStringPref("profile_name", editTextWizardProfileName.getText().toString());

            // Later checks override earlier ones: Streaming wins over External, and profile 0
            // always becomes "Default"; with neither radio checked the type stays "Other".
            String profileType = "Other";

            if (radioButtonProfileExternal.isChecked())
                profileType = "External";

            if (radioButtonStreamingProfile.isChecked())
                profileType = "Streaming";

            if (getWizardActivityOrNew().profileId == 0)
                profileType = "Default";

            ProfilePreferences.initialize(getWizardActivity()).setStringPref("profile_type", profileType);

            CheckBox checkBoxWizardAutoSwitch = (CheckBox) currentView.findViewById(R.id.checkBoxWizardAutoSwitch);

            // The auto-switch flag is written only for "Other"; the other types keep whatever
            // value is stored.
            if ("Other".equals(profileType)) {
                ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("autoswitch", checkBoxWizardAutoSwitch.isChecked());
            }

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizardplayer_00_profile;
    }

    @Override
    public void onViewReady(View v) {
        currentView = v;
        AppSettings.autoZap = true;
        final EditText editTextWizardProfileName = ((EditText) v.findViewById(R.id.editTextWizardProfileName));
        final RadioButton radioButtonProfileExternal = (RadioButton) v.findViewById(R.id.radioButtonProfileExternal);
        final RadioButton radioButtonOtherReceiver = (RadioButton) v.findViewById(R.id.radioButtonOtherReceiver);
        final RadioButton radioButtonStreamingProfile = (RadioButton) v.findViewById(R.id.radioButtonStreamingProfile);
        final CheckBox checkBoxWizardAutoSwitch = (CheckBox) v.findViewById(R.id.checkBoxWizardAutoSwitch);

        if (getWizardActivityOrNew().newProfileFlag) {
            ((TextView) v.findViewById(R.id.mi_title)).setText(getResourcesSafe().getString(R.string.create_profile));
            // The fresh id is made active before the profile_name and profile_type reads below.
            getWizardActivityOrNew().profileId = ProfilePreferences.initialize(getWizardActivity()).createProfileId();
            ProfilePreferences.initialize(getWizardActivity()).setActiveProfile(getWizardActivityOrNew().profileId);

            // New profiles start with auto-switch on.
            if (checkBoxWizardAutoSwitch != null)
                checkBoxWizardAutoSwitch.setChecked(true);
        } else {
            ((TextView) v.findViewById(R.id.mi_title)).setText(getResourcesSafe().getString(R.string.edit_profile));
            ProfilePreferences.initialize(getWizardActivity()).setActiveProfile(getWizardActivityOrNew().profileId);

            if (checkBoxWizardAutoSwitch != null) {
                ProfilePreferences preferences = ProfilePreferences.initialize(getWizardActivity());
                String key = preferences.resolveKey("autoswitch");
                // An unset flag reads as true, matching the default for new profiles.
                checkBoxWizardAutoSwitch.setChecked(preferences.getPrefs().getBoolean(key, true));
            }
        }

        TextView textViewProfileType = (TextView) v.findViewById(R.id.textViewProfileType);

        if (getWizardActivityOrNew().profileId == 0) {
            String defaultProfileId = getWizardActivity().getString(R.string.default_profile);
            // Profile 0 shows its stored name or, if there is none, the default-profile string.
            editTextWizardProfileName.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_name", defaultProfileId));
            editTextWizardProfileName.setEnabled(true);

            radioButtonOtherReceiver.setVisibility(View.GONE);
            radioButtonStreamingProfile.setVisibility(View.GONE);
            radioButtonProfileExternal.setVisibility(View.GONE);
            textViewProfileType.setVisibility(View.GONE);
            checkBoxWizardAutoSwitch.setVisibility(View.GONE);
        } else {
            editTextWizardProfileName.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_name", ""));
            editTextWizardProfileName.setEnabled(true);
            radioButtonOtherReceiver.setVisibility(View.VISIBLE);
            radioButtonProfileExternal.setVisibility(View.VISIBLE);
            radioButtonStreamingProfile.setVisibility(View.VISIBLE);
            textViewProfileType.setVisibility(View.VISIBLE);
        }

        // An unset type reads as "External", so that radio is checked and the auto-switch box is
        // hidden.
        if ("Other".equals(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_type", "External"))) {
            radioButtonOtherReceiver.setChecked(true);
            checkBoxWizardAutoSwitch.setVisibility(View.VISIBLE);
        } else if ("Streaming".equals(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_type", "External"))) {
            radioButtonStreamingProfile.setChecked(true);
            checkBoxWizardAutoSwitch.setVisibility(View.GONE);
        } else {
            radioButtonProfileExternal.setChecked(true);
            checkBoxWizardAutoSwitch.setVisibility(View.GONE);
        }

        // The box is shown only while "Other" is checked.
        radioButtonOtherReceiver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBoxWizardAutoSwitch.setVisibility(View.VISIBLE);
                } else {
                    checkBoxWizardAutoSwitch.setVisibility(View.GONE);
                }
            }
        });

        radioButtonProfileExternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking External shows the box only if Streaming is not checked at that
                // moment.
                if ((!isChecked) && (!radioButtonStreamingProfile.isChecked())) {
                    checkBoxWizardAutoSwitch.setVisibility(View.VISIBLE);
                } else {
                    checkBoxWizardAutoSwitch.setVisibility(View.GONE);
                }
            }
        });

        editTextWizardProfileName.setVisibility(View.VISIBLE);
        editTextWizardProfileName.clearFocus();
        // Leaves no control focused when the page opens.
        v.clearFocus();
    }
}
