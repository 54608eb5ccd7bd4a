/*
 * First wizard page: sets the title, makes the first profile active and keeps the language spinner
 * in step with the stored language_id. Choosing a different language writes language_id and
 * time_format, then restarts the app through AppSettings.restartApp. Showing the page also sets
 * several boolean preferences, hides the soft keyboard and may set demo_installed. clearState
 * passes the stored setup_complete flag, which is false when unset, to AppSettings.confirmImport.
 */
package app.wizard.steps;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;

public class WelcomeWizardPage extends BaseFragment {

    public final static int modeFlag = 0;

    @Override
    public int getLayoutId() {
        return R.layout.wizardplayer_01_welcome;
    }

    @Override
    public void clearState() {
        AppSettings settings = AppSettings.getInstanceWithContext(getWizardActivity());
        Activity activity = getWizardActivity();
        ProfilePreferences preferences = ProfilePreferences.getInstance();
        String key = preferences.resolveKey("setup_complete");
        settings.confirmImport(activity, preferences.getPrefs().getBoolean(key, false));
    }

    @Override
    public void onViewReady(View v) {
        AppSettings.autoZap = true;

        if (getWizardActivityOrNew().isProfileMode()) {
            if (getWizardActivityOrNew().newProfileFlag) {
                ((TextView) v.findViewById(R.id.mi_title)).setText(getResourcesSafe().getString(R.string.create_profile));
            } else {
                ((TextView) v.findViewById(R.id.mi_title)).setText(getResourcesSafe().getString(R.string.edit_profile));
            }
        }

        String text = getWizardActivity().getString(R.string.welcome_to_dream_epg);

        // With alarmsDisabled the title is the alternative welcome string; otherwise it is the
        // welcome string followed directly by the app name, with no separator added.
        if (AppSettings.getInstance().alarmsDisabled) {
            String text2 = getWizardActivity().getString(R.string.welcome_to_dream_player);
            ((TextView) v.findViewById(R.id.mi_title)).setText(text2);
        } else
            ((TextView) v.findViewById(R.id.mi_title)).setText(new StringBuilder().append(text).append(getWizardActivity().getString(R.string.app_name)).toString());

        // Profile 1 setzen
        ProfilePreferences.initialize(getWizardActivity()).setActiveProfileByIndex(0);

        Spinner spinner = (Spinner) v.findViewById(R.id.spinner_wizard_lang);

        // An unset language reads as "en", which selects position 1 below.
        String lang = ProfilePreferences.initialize(getWizardActivity()).getStringPref("language_id", "en");
        ProfilePreferences.initialize(getWizardActivity()).getStringPref("theme_id", "light");

        // Positions must match the spinner's entry order: 0 de, 1 en, 2 fr, 3 it, 4 pt, 5 pl, 6
        // es, 7 nl, 8 ru; any other stored code selects 1.
        if ("de".equals(lang))
            spinner.setSelection(0);
        else if ("fr".equals(lang))
            spinner.setSelection(2);
        else if ("it".equals(lang))
            spinner.setSelection(3);
        else if ("pt".equals(lang))
            spinner.setSelection(4);
        else if ("pl".equals(lang))
            spinner.setSelection(5);
        else if ("es".equals(lang))
            spinner.setSelection(6);
        else if ("nl".equals(lang))
            spinner.setSelection(7);
        else if ("ru".equals(lang))
            spinner.setSelection(8);
        else
            spinner.setSelection(1);

        // Set to true every time this page is shown.
        ProfilePreferences.getInstance().setBooleanPref("v41", true);
        ProfilePreferences.getInstance().setBooleanPref("v6", true);
        ProfilePreferences.getInstance().setBooleanPref("v7", true);
        ProfilePreferences.getInstance().setBooleanPref("v74", true);

        // Kept so the listener can tell a real change from the stored language.
        final String currentLang = lang;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 and any position outside 1 to 8 map to "de", mirroring the table
                // above.
                String lang = "de";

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

                // A spinner reports its selection once after setup; that position maps back to
                // currentLang, so nothing is written and no restart follows. An unknown stored
                // code selects "en", which differs, so it is rewritten as "en" and the app
                // restarts once.
                if (!lang.equals(currentLang)) {
                    ProfilePreferences.initialize(getWizardActivity()).setStringPref("language_id", lang);

                    // Every listed language gets time_format "0"; only "en" reaches the else
                    // branch, and it gets "1".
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

                    // Called only after both preferences are written.
                    AppSettings.restartApp(getWizardActivity());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Failures here are ignored, so the page still shows if the window cannot be changed.
        try {
            getWizardActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
        }

        // Sets demo_installed when isVersionOne is false and the package named here is installed;
        // nothing on this page ever clears it.
        if (!AppSettings.getInstanceWithContext(getWizardActivity()).isVersionOne() && AppSettings.getInstanceWithContext(getWizardActivity()).isPackageInstalled("de.zenrotec.dreamepg.free"))
            ProfilePreferences.initialize(getWizardActivity()).setBooleanPref("demo_installed", true);
    }
}
