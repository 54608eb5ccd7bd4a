/*
 * Handles a change to the light or dark theme colour. An Integer value is saved under the matching
 * key and through the fragment, then caches are cleared and the activity is recreated so that the
 * new colour is applied.
 */
package app.billing;

import android.preference.Preference;

import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.SettingsActivity;

/**
 * Helper class for preference change listener
 */
public final class ThemeColorChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.ThemePreferenceFragment fragment;

    public ThemeColorChangeListener(SettingsActivity.ThemePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Other value types or keys skip the saving but still trigger the cache clear and the
        // recreate.
        if (newValue instanceof Integer) {
            if ("theme_color_light".equals(preference.getKey())) {
                ProfilePreferences.initialize(fragment.getActivity()).setIntPref("theme_color_light", (Integer) newValue);
                fragment.saveThemeColor(newValue, "light");
            } else if ("theme_color_dark".equals(preference.getKey())) {
                ProfilePreferences.initialize(fragment.getActivity()).setIntPref("theme_color_dark", (Integer) newValue);
                fragment.saveThemeColor(newValue, "dark");
            }
        }

        AppSettings.getInstanceWithContext(fragment.getActivity()).clearCaches();

        fragment.getActivity().recreate();
        AppSettings.getInstanceWithContext(fragment.getActivity()).firePropertyChange("RECREATE_ACTIVITY", null);
        // false stops the preference from persisting newValue itself, since the value is stored
        // above.
        return false;
    }
}
