/*
 * Opens the tag editor dialog when its settings preference is tapped, hosting it in the fragment's
 * activity under a fixed fragment tag. Returning false leaves the click unhandled for the
 * preference framework.
 */
package app.billing;

import android.preference.Preference;

import app.dialog2.TagEditorDialog;
import de.zenrotec.dreamepg.SettingsActivity;

/**
 * Listener for the tag editor in the settings activity
 */
public final class MovieEditorClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.MoviePreferenceFragment fragment;

    public MovieEditorClickListener(SettingsActivity.MoviePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        TagEditorDialog d = new TagEditorDialog();
        d.hostActivity = fragment.getActivity();
        d.show(fragment.getFragmentManager(), "fragment_tag_editor");
        return false;
    }
}
