/*
 * Profile page of the wizard: onViewReady chooses or creates the profile being edited and fills
 * the name field, type radio buttons and auto-switch checkbox from its preferences, and allowsBack
 * validates the name and writes everything back. Whether the profile is new comes from the wizard
 * activity's newProfileFlag and its id from profileId, both held by that activity and shared with
 * other pages. The profile with id 0 has its type controls hidden and is saved with type Default.
 * allowsBack reads its widgets through rootView, so onViewReady must run first.
 */
package f.a.a.g3.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;

import de.zenrotec.tvh.player.R;

public class ProfileWizardStep extends BaseFragment
{
	/**
	 * Static, so every instance shares it and it keeps the last prepared view until replaced.
	 */
	public static View rootView;

	/**
	 * Saves the profile when leaving the step. It returns false for an empty name or a new
	 * profile whose name already exists, which keeps the user on this step.
	 */
	@Override
	public boolean allowsBack()
	{
		EditText editTextWizardProfileName = (EditText) rootView.findViewById(R.id.editTextWizardProfileName);
		RadioButton newEasyModeFlag = (RadioButton) rootView.findViewById(R.id.radioButtonProfileExternal);

		// Commas are stripped only for the two checks; the saved name below is read again from the
		// field with commas kept. Example: ",," becomes the empty name and is refused, while "a,b"
		// is checked as "ab" but stored as "a,b".
		String newProfileName = editTextWizardProfileName.getText().toString().replace(",", "");
		// The duplicate check only runs while newProfileFlag is set; when editing, any non-empty
		// name passes.
		if ((getWizardActivityOrNew().newProfileFlag) && ProfilePreferences.initialize(getWizardActivity()).getProfileNames().contains(newProfileName))
		{
			AppSettings.getInstanceWithContext(getWizardActivity()).showThemedDialog(R.string.profile_exists_title, R.string.profile_exists_msg,
					getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
			return false;
		}
		else if (newProfileName.length() <= 0)
		{
			AppSettings.getInstanceWithContext(getWizardActivity()).showThemedDialog(R.string.profile_empty_title, R.string.profile_empty_msg,
					getWizardActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
			return false;
		}
		else
		{
			if (getWizardActivityOrNew().newProfileFlag)
			{
				ProfilePreferences.initialize(getWizardActivity()).addProfile(getWizardActivityOrNew().profileId, editTextWizardProfileName.getText().toString());
				// Clearing the flag makes a later pass through this page rename the profile just
				// added instead of adding it again.
				getWizardActivityOrNew().newProfileFlag = false;
			}
			else
				ProfilePreferences.initialize(getWizardActivity()).renameProfile(getWizardActivityOrNew().profileId,
						editTextWizardProfileName.getText().toString());

			ProfilePreferences.initialize(getWizardActivity()).setStringPref("profile_name", editTextWizardProfileName.getText().toString());
			// The External radio button gives External, otherwise Other, and profile id 0 replaces
			// either with Default.
			String type = "External";
			if (!newEasyModeFlag.isChecked())
				type = "Other";

			if (getWizardActivityOrNew().profileId == DEFAULT_ID)
				type = "Default";

			ProfilePreferences.initialize(getWizardActivity()).setStringPref("profile_type", type);

			CheckBox checkBoxWizardAutoSwitch = (CheckBox) rootView.findViewById(R.id.checkBoxWizardAutoSwitch);
			// Auto-switch is only written for Other profiles; for other types the stored value is
			// left as it was.
			if ("Other".equals(type))
				ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("autoswitch", checkBoxWizardAutoSwitch.isChecked());
		}

		return true;
	}

	@Override
	public void onViewReady(View view)
	{

		if (getWizardActivityOrNew().newProfileFlag)
			((TextView) view.findViewById(R.id.mi_title)).setText(getResourcesSafe().getString(R.string.create_profile));
		else
			((TextView) view.findViewById(R.id.mi_title)).setText(getResourcesSafe().getString(R.string.edit_profile));

		rootView = view;

		AppSettings.autoZap = true;
		EditText editTextWizardProfileName = (EditText) view.findViewById(R.id.editTextWizardProfileName);
		final RadioButton newEasyModeFlag = (RadioButton) view.findViewById(R.id.radioButtonProfileExternal);
		RadioButton radioButtonOtherReceiver = (RadioButton) view.findViewById(R.id.radioButtonOtherReceiver);
		final CheckBox checkBoxWizardAutoSwitch = (CheckBox) view.findViewById(R.id.checkBoxWizardAutoSwitch);

		if (getWizardActivityOrNew().newProfileFlag)
		{
			// A new profile gets a fresh id and becomes active at once, so the preference reads
			// below already go to it.
			getWizardActivityOrNew().profileId = ProfilePreferences.initialize(getWizardActivity()).createProfileId();
			ProfilePreferences.initialize(getWizardActivity()).setActiveProfile(getWizardActivityOrNew().profileId);
			checkBoxWizardAutoSwitch.setChecked(false);
		}
		else
		{
			// Activating the edited profile first makes the autoswitch and later reads come from
			// its preferences.
			ProfilePreferences.initialize(getWizardActivity()).setActiveProfile(getWizardActivityOrNew().profileId);
			ProfilePreferences prefs = ProfilePreferences.initialize(getWizardActivity());

			// A missing key reads as false.
			String key = prefs.resolveKey("autoswitch");
			boolean autoSwitch = prefs.getPrefs().getBoolean(key, false);
			checkBoxWizardAutoSwitch.setChecked(autoSwitch);
		}

		TextView textViewProfileType = (TextView) view.findViewById(R.id.textViewProfileType);
		// The default profile's name falls back to the localized default-profile string, and its
		// type controls are hidden because its type is fixed.
		if (getWizardActivityOrNew().profileId == DEFAULT_ID)
		{
			String string_default_profile = getWizardActivity().getString(R.string.default_profile);
			editTextWizardProfileName.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_name", string_default_profile));
			editTextWizardProfileName.setEnabled(true);

			radioButtonOtherReceiver.setVisibility(View.GONE);
			newEasyModeFlag.setVisibility(View.GONE);
			textViewProfileType.setVisibility(View.GONE);
			checkBoxWizardAutoSwitch.setVisibility(View.GONE);
		}
		else
		{
			editTextWizardProfileName.setText(ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_name", ""));
			editTextWizardProfileName.setEnabled(true);

			radioButtonOtherReceiver.setVisibility(View.VISIBLE);
			newEasyModeFlag.setVisibility(View.VISIBLE);
			textViewProfileType.setVisibility(View.VISIBLE);
		}

		// A stored type of Other selects that radio button and shows the auto-switch box; anything
		// else, including a missing value, selects External.
		String type = ProfilePreferences.initialize(getWizardActivity()).getStringPref("profile_type", "External");
		if ("Other".equals(type))
		{
			radioButtonOtherReceiver.setChecked(true);
			checkBoxWizardAutoSwitch.setVisibility(View.VISIBLE);
		}
		else
		{
			newEasyModeFlag.setChecked(true);
			checkBoxWizardAutoSwitch.setVisibility(View.GONE);
		}

		// These listeners are attached after the initial setChecked calls, so filling the form
		// does not trigger them; together they show the auto-switch box exactly while Other is
		// selected.
		radioButtonOtherReceiver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					checkBoxWizardAutoSwitch.setVisibility(View.VISIBLE);
				else
					checkBoxWizardAutoSwitch.setVisibility(View.GONE);

			}
		});

		newEasyModeFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					checkBoxWizardAutoSwitch.setVisibility(View.GONE);
				else
					checkBoxWizardAutoSwitch.setVisibility(View.VISIBLE);
			}
		});

		getWizardActivityOrNew().hideKeyboard();
	}

	/**
	 * Profile id that marks the default profile, compared with profileId in both methods.
	 */
	private static final int DEFAULT_ID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.wizard_00_profile;
	}

}
