/*
 * Writes a changed preference value into the profile preferences under a fixed key. When asked to,
 * it also refreshes the shown summary and broadcasts PREFERENCE_CHANGED with the preference's own
 * key.
 */
package app.billing;

import android.preference.Preference;

import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.SettingsActivity;

/**
 * Listener for preference changes
 */
public final class PreferenceSaveListener implements Preference.OnPreferenceChangeListener {
    public final String key;
    public final boolean notifyChange;

    public PreferenceSaveListener(String key, boolean notifyChange) {
        this.key = key;
        this.notifyChange = notifyChange;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String newKey = key;
        boolean change = notifyChange;
        String scratch = SettingsActivity.currentTitle;

        // newValue must be a String, since any other type makes this cast throw
        // ClassCastException.
        ProfilePreferences.getInstance().setStringPref(newKey, (String) newValue);

        if (change) {
            SettingsActivity.updateSummary(preference, newValue);
            AppSettings settings = AppSettings.getInstance();
            settings.firePropertyChange("PREFERENCE_CHANGED", preference.getKey());
        }

        // Returning true lets the preference store the new value itself as well.
        return true;
    }
}
