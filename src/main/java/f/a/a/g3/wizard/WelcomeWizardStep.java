/*
 * Welcome page of the wizard: it activates the profile at index 0, shows a title, and offers a
 * language spinner whose positions map to language codes. Picking a language other than the stored
 * one saves it with a matching time format and restarts the app. onViewReady also records several
 * boolean preferences and, when a certain package is installed, a demo_installed flag. clearState
 * passes the stored setup_complete flag to confirmImport.
 */
package f.a.a.g3.wizard;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;
import app.util.MessageUtils;

import de.zenrotec.tvh.player.R;

public class WelcomeWizardStep extends BaseFragment
{

	@Override
	public void clearState()
	{
		AppSettings settings = AppSettings.getInstanceWithContext(getWizardActivity());
		Activity activity = getWizardActivity();
		ProfilePreferences prefs = ProfilePreferences.getInstance();
		// A missing setup_complete key reads as false.
		String key = prefs.resolveKey("setup_complete");
		settings.confirmImport(activity, prefs.getPrefs().getBoolean(key, false));
	}

	@Override
	public void onViewReady(View view)
	{
		AppSettings.autoZap = true;
		ProfilePreferences.initialize(getWizardActivity()).setActiveProfileByIndex(DEFAULT_ID);

		Spinner spinnerLang = (Spinner) view.findViewById(R.id.spinner_wizard_lang);
		final String currentLang = ProfilePreferences.initialize(getWizardActivity()).getStringPref("language_id", "en");

		String loadingTitle = getWizardActivity().getString(R.string.welcome_to_dream_epg);
		// alarmsDisabled switches to the player welcome text; the app name is appended in either
		// case.
		if (AppSettings.getInstance().alarmsDisabled)
		{
			loadingTitle = getWizardActivity().getString(R.string.welcome_to_dream_player);
		}

		((TextView) view.findViewById(R.id.mi_title)).setText(MessageUtils.startBuilder(loadingTitle).append(getWizardActivity().getString(R.string.app_name)).toString());

		// Language code to spinner position, the reverse of the mapping in onItemSelected: de 0,
		// en 1, fr 2, it 3, pt 4, pl 5, es 6, nl 7, ru 8; any other code shows position 1.
		if ("de".equals(currentLang))
		{
			spinnerLang.setSelection(0);
		}
		else if ("fr".equals(currentLang))
		{
			spinnerLang.setSelection(2);
		}
		else if ("it".equals(currentLang))
		{
			spinnerLang.setSelection(3);
		}
		else if ("pt".equals(currentLang))
		{
			spinnerLang.setSelection(4);
		}
		else if ("pl".equals(currentLang))
		{
			spinnerLang.setSelection(5);
		}
		else if ("es".equals(currentLang))
		{
			spinnerLang.setSelection(6);
		}
		else if ("nl".equals(currentLang))
		{
			spinnerLang.setSelection(7);
		}
		else if ("ru".equals(currentLang))
		{
			spinnerLang.setSelection(8);
		}
		else
			spinnerLang.setSelection(1);

		spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				
				String lang = "en";
				// Position 0 and any position above 8 give de; position 1 gives en.
				if (pos == 1)
					lang = "en";
				else if (pos == 2)
					lang = "fr";
				else if (pos == 3)
					lang = "it";
				else if (pos == 4)
					lang = "pt";
				else if (pos == 5)
					lang = "pl";
				else if (pos == 6)
					lang = "es";
				else if (pos == 7)
					lang = "nl";
				else if (pos == 8)
					lang = "ru";
				else
					lang = "de";

				// The comparison with currentLang keeps a callback for the already shown selection
				// from writing and restarting. Example: a stored "fr" selects position 2, which
				// maps back to "fr", so nothing happens; a stored code outside the list, such as
				// "xx", shows position 1, so a callback for it writes "en" and restarts.
				if (!lang.equals(currentLang))
				{
					ProfilePreferences.initialize(getWizardActivity()).setStringPref("language_id", lang);

					// Only en gets time_format 1; every other listed language gets 0.
					if ("de".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("it".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("fr".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("pt".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("pl".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("es".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("nl".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else if ("ru".equals(lang))
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "0");
					else
						ProfilePreferences.initialize(getWizardActivity()).setStringPref("time_format", "1");

					// The restart comes right after the writes, so they must stay before it.
					AppSettings.restartApp(getWizardActivity());
				}
			}
		});

		try
		{
			// Keeps the soft keyboard hidden on this page; any exception here is ignored.
			getWizardActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		catch (Exception e)
		{

		}

		// The package check only runs when isVersionOne is false, and it only ever sets
		// demo_installed to true, never back to false.
		if (!AppSettings.getInstanceWithContext(getWizardActivity()).isVersionOne())
		{
			if (AppSettings.getInstanceWithContext(getWizardActivity()).isPackageInstalled("de.zenrotec.dreamepg.free"))
			{
				ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("demo_installed", true);
			}
		}

		// These four flags are set to true each time the page's view is prepared.
		ProfilePreferences.getInstance().setBooleanPref("v6", true);
		ProfilePreferences.getInstance().setBooleanPref("v7", true);
		ProfilePreferences.getInstance().setBooleanPref("v74", true);
		ProfilePreferences.getInstance().setBooleanPref("v8e", true);
	}

	/**
	 * Profile index activated whenever this page's view is prepared.
	 */
	public static final int DEFAULT_ID = 0;

	@Override
	public int getLayoutId()
	{
		return R.layout.wizard_01_welcome;
	}

	@Override
	public boolean allowsBack()
	{
		return true;
	}
}
