/*
 * Builds the app's settings screen as a PreferenceActivity whose nested PreferenceFragments each
 * inflate one XML screen and attach listeners to its preferences. Most listeners write the chosen
 * value into ProfilePreferences, announce it through AppSettings.firePropertyChange, queue
 * background work on TaskManager, or open a dialog or the wizard activity. The shared static
 * helpers keep preference summaries in step with stored values. saveProfileValue and
 * bindProfilePreference mirror a value under a key with the suffix "_profile" for the screen to
 * edit. Each fragment sets its own listeners before calling attachSummaryListener, because that
 * helper skips any preference that already has a change listener. The static currentTitle is
 * written by each fragment's onCreate and read when onPostCreate builds the toolbar.
 */
package de.zenrotec.dreamepg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import de.zenrotec.tvh.player.R;

import app.ConnectionErrorClickListener;
import app.ConnectionOkClickListener;
import app.billing.EmptyDialogClickListener;
import app.billing.MovieEditorClickListener;
import app.billing.MovieUpdateClickListener;
import app.billing.PreferenceSaveListener;
import app.billing.ProfilePreferences;
import app.billing.RecordingPathClickListener;
import app.billing.SettingsActivity2;
import app.billing.SettingsDialogClickListener;
import app.billing.ThemeColorChangeListener;
import app.data.PathHistory;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.BackupRestoreDialogFragment;
import app.dialog2.CustomSearchDialog;
import app.dialog2.DataDeleteDialog;
import app.dialog2.DataUpdateDialog;
import app.dialog2.PiconUpdateDialog;
import app.dialog2.ThemeDialog;
import app.dialog2.VpsDialog;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.task.BouquetChangeAction;
import app.task.CoverUpdateTask;
import app.task.PathFlagAction;
import app.task.PiconDownloadTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hosts the header list and the fragments declared below, and places a toolbar on top of the stock
 * PreferenceActivity layout once creation has finished.
 */
public class SettingsActivity extends SettingsActivity2 {

    /**
     * Title for the toolbar, shared by every instance through this static field; each fragment's
     * onCreate overwrites it, onBackPressed resets it to the generic settings title, and
     * onPostCreate falls back to that title when it is still null or the layout is a tablet
     * layout.
     */
    public static String currentTitle;

    /**
     * Set to true in onCreate and onResume and cleared only in onDestroy, so it stays true while
     * the activity is paused; being static, it holds whichever instance last changed it.
     */
    public static boolean isResumed = false;

    /**
     * Connection and administration screen; it also listens to AppSettings property changes from
     * onCreate until onDestroy so it can clear database caches when the time zone changes.
     */
    public static class AdminPreferenceFragment extends PreferenceFragment implements PropertyChangeListener {

        /**
         * Fills a ListPreference with every time zone ID known to the JVM, showing each ID with
         * its short, non-daylight name in the app's language while storing the bare ID as the
         * value.
         */
        public static void populateTimezoneEntries(ListPreference timezoneList) {
            final String[] timezones = TimeZone.getAvailableIDs();
            // The display array is a copy so that appending the suffix leaves timezones untouched;
            // that array is later used as the entry values, where "Europe/Berlin" must stay
            // without the " (CET)" part.
            final String[] localeTimezones = timezones.clone();

            // The short zone names are localised with the stored language_id, which falls back to
            // "de" when nothing is stored.
            Locale locale = new Locale(ProfilePreferences.getInstance().getStringPref("language_id", "de"));

            // append short timezone name (e.g. "Europe/Berlin (CET)")
            for (int i = 0; i < timezones.length; i++)
                localeTimezones[i] += " (" + TimeZone.getTimeZone(timezones[i]).getDisplayName(false, TimeZone.SHORT, locale) + ")";

            // Entries and entry values share an index, so index i shows localeTimezones[i] and
            // stores timezones[i]; both come from the same getAvailableIDs array, so their lengths
            // always match.
            timezoneList.setEntries(localeTimezones);
            // The default falls back first to the profile's "timezone" value and then to the
            // device's own zone ID.
            timezoneList.setDefaultValue(ProfilePreferences.getInstance().getStringPref("timezone", TimeZone.getDefault().getID()));
            timezoneList.setEntryValues(timezones);
        }

        /**
         * Copies profile values into their "_profile" keys, inflates the admin screen, then wires
         * each known preference key; a key missing from the XML is skipped by its null check,
         * apart from the host preference further down.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Registers this fragment as a property listener so propertyChange below receives
            // PREFERENCE_CHANGED events; onDestroy removes it again, and without that removal
            // AppSettings would keep a destroyed fragment.
            AppSettings.getInstanceWithContext(getActivity()).addPropertyListener(this);

            // Init profile based values
            SettingsActivity.saveProfileValue(getActivity(), "MAC", ProfilePreferences.initialize(getActivity()).getStringPref("MAC", ProfilePreferences.initialize(getActivity()).getStringPref("MAC_MANUAL", "")));
            // For MAC the stored value wins, otherwise MAC_MANUAL, otherwise an empty string; for
            // timezone the default is the device zone. Both copies are written before
            // addPreferencesFromResource so the "_profile" keys already hold values when the
            // screen is inflated.
            SettingsActivity.saveProfileValue(getActivity(), "timezone", ProfilePreferences.initialize(getActivity()).getStringPref("timezone", TimeZone.getDefault().getID()));

            addPreferencesFromResource(R.xml.pref_admin);

            // Attaches a save listener to MAC_profile and loads its summary; the time zone binding
            // on the next call works the same way.
            SettingsActivity.bindProfilePreference(this, "MAC", true);

            SettingsActivity.bindProfilePreference(this, "timezone", true);

            // Without this call onOptionsItemSelected below would never receive the home button.
            setHasOptionsMenu(true);
            currentTitle = getString(R.string.admin_title);

            Preference widget = findPreference("language_id");
            if (widget != null) {
                // Saves the chosen language, sets a time_format value that depends on the
                // language, and asks, in the new language, whether to restart so the change takes
                // effect.
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ProfilePreferences.getInstance().setStringPref("language_id", (String) newValue);

                        String title = null;
                        String msg = null;
                        String yes = null;
                        String no = null;
                        // Each branch picks the restart prompt strings of the chosen language
                        // rather than the current UI language, because the user has just chosen
                        // the language they want to read.
                        if ("de".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_de);
                            msg = getString(R.string.app_restart_msg_de);
                            yes = getString(R.string.yes_de);
                            no = getString(R.string.no_de);
                        } else if ("it".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_it);
                            msg = getString(R.string.app_restart_msg_it);
                            yes = getString(R.string.yes_it);
                            no = getString(R.string.no_it);
                        } else if ("fr".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_fr);
                            msg = getString(R.string.app_restart_msg_fr);
                            yes = getString(R.string.yes_fr);
                            no = getString(R.string.no_fr);
                        } else if ("pt".equals((String) newValue)) {
                            // Portuguese is the only branch that stores time_format "6"; every
                            // other named language stores "0", and any unmatched code, English
                            // included, stores "1".
                            ProfilePreferences.getInstance().setStringPref("time_format", "6");
                            title = getString(R.string.app_restart_title_pt);
                            msg = getString(R.string.app_restart_msg_pt);
                            yes = getString(R.string.yes_pt);
                            no = getString(R.string.no_pt);
                        } else if ("pl".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_pl);
                            msg = getString(R.string.app_restart_msg_pl);
                            yes = getString(R.string.yes_pl);
                            no = getString(R.string.no_pl);
                        } else if ("es".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_es);
                            msg = getString(R.string.app_restart_msg_es);
                            yes = getString(R.string.yes_es);
                            no = getString(R.string.no_es);
                        } else if ("nl".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_nl);
                            msg = getString(R.string.app_restart_msg_nl);
                            yes = getString(R.string.yes_nl);
                            no = getString(R.string.no_nl);
                        } else if ("ru".equals((String) newValue)) {
                            ProfilePreferences.getInstance().setStringPref("time_format", "0");
                            title = getString(R.string.app_restart_title_ru);
                            msg = getString(R.string.app_restart_msg_ru);
                            yes = getString(R.string.yes_ru);
                            no = getString(R.string.no_ru);
                        } else {
                            // en
                            ProfilePreferences.getInstance().setStringPref("time_format", "1");
                            title = getString(R.string.app_restart_title_en);
                            msg =  getString(R.string.app_restart_msg_en);
                            yes = getString(R.string.yes_en);
                            no = getString(R.string.no_en);
                        }

                        // The dialog uses the app's alert theme from AppSettings; the positive
                        // button hands over to SettingsDialogClickListener with this fragment, and
                        // the negative button uses the shared EmptyDialogClickListener instance.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                        dialogBuilder.setTitle(title);
                        dialogBuilder.setMessage(msg);

                        dialogBuilder.setPositiveButton(yes, new SettingsDialogClickListener(AdminPreferenceFragment.this));
                        dialogBuilder.setNegativeButton(no, EmptyDialogClickListener.instance);

                        final AlertDialog alert = dialogBuilder.create();

                        alert.show();

                        // The summary is updated by hand and false is returned, so the Preference
                        // framework does not persist the value itself; the only stored copy is the
                        // one written through ProfilePreferences at the top of this listener.
                        updateSummary(preference, newValue);
                        return false;
                    }

                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }


            widget = findPreference("time_format");
            if (widget != null) {
                // Announces TIME_FORMAT_CHANGED with the new value, then offers a restart, because
                // the new format only applies to screens built afterwards.
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("TIME_FORMAT_CHANGED", newValue);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                        dialogBuilder.setTitle(R.string.app_restart_title);
                        dialogBuilder.setMessage(R.string.app_restart_msg);

                        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Ends the whole process at once; the dialog offers no other way
                                // to restart.
                                System.exit(0);
                            }
                        });

                        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Nothing to do
                            }


                        });

                        // The show call is wrapped because showing a dialog can throw if the
                        // activity is already finishing; the failure is dropped and the change
                        // still counts.
                        Dialog helpDialog = dialogBuilder.create();
                        try {
                            helpDialog.show();
                        } catch (final Exception e) {
                            // ignore
                        }

                        updateSummary(preference, newValue);
                        // Returning true lets the framework store the new time_format value,
                        // unlike the language listener above.
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            widget = findPreference("button_delete_data");
            if (widget != null) {
                // Opens DataDeleteDialog with the host activity set on it; returning false leaves
                // the click to the framework's default handling.
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        DialogFragment dataDeleteDialog;

                        FragmentManager fm = getFragmentManager();
                        String method = "fragment_datadelete_dialog";
                        dataDeleteDialog = new DataDeleteDialog();
                        ((DataDeleteDialog) dataDeleteDialog).hostActivity = getActivity();
                        // The tag "fragment_datadelete_dialog" names the dialog in the fragment
                        // manager.
                        dataDeleteDialog.show(fm, method);

                        return false;
                    }
                });
            }

            widget = findPreference("timezone_profile");
            if (widget != null) {
                final ListPreference timezoneList = (ListPreference) widget;
                // Entries are filled once when the screen is built and again on every click, so
                // the list also reflects a language_id changed since then.
                populateTimezoneEntries(timezoneList);
                timezoneList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        populateTimezoneEntries(timezoneList);
                        return false;
                    }
                });
            }

            widget = findPreference("button_restore");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        // The restore work itself is done by AppSettings.confirmImport; only the
                        // activity and the flag true are passed from here.
                        AppSettings.getInstanceWithContext(getActivity()).confirmImport(getActivity(), true);

                        return false;
                    }
                });
            }

            widget = findPreference("button_backup");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        // A backup is started through the import/export dialog in backup mode,
                        // with its closing result dialog turned off; a failure to show it is
                        // swallowed.
                        BackupRestoreDialogFragment updateDialog = new BackupRestoreDialogFragment();
                        updateDialog.isBackup = true;
                        updateDialog.showResultDialog = false;
                        updateDialog.setActivity(getActivity());
                        try {
                            updateDialog.show(getActivity().getFragmentManager(), "fragment_import_export");
                        } catch (Exception e) {
                            // ignore
                        }

                        return false;
                    }
                });
            }


            widget = findPreference("button_checkconnection");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {

                        // The hosting activity must be a SettingsActivity, both for the cast and
                        // because ConnectionCheckTask is an inner class that needs an outer
                        // instance.
                        SettingsActivity act = (SettingsActivity) getActivity();
                        // The progress dialog is handed to the task, which dismisses it in
                        // onPostExecute once the check has finished.
                        DialogInterface progress = ProgressDialog.show(act, act.getString(R.string.please_wait), act.getString(R.string.check_connection));
                        act.new ConnectionCheckTask(act, progress).execute(new String[]{});

                        return true;
                    }
                });
            }

            widget = findPreference("button_wizard");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        // When AppSettings reports dvbPlayerActive, the setup wizard starts only
                        // after the user confirms setup_warning_msg; otherwise it starts at once.
                        if (AppSettings.getInstanceWithContext(getActivity()).dvbPlayerActive) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                            dialogBuilder.setTitle(R.string.app_name);
                            dialogBuilder.setMessage(R.string.setup_warning_msg);

                            dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The wizard class comes from getWizardActivity, which a
                                    // subclass can override; the "Settings" extra is set to true
                                    // on every wizard start in this screen.
                                    Intent intent = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardActivity());
                                    intent.putExtra("Settings", true);
                                    startActivity(intent);

                                }
                            });

                            dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Nothing to do
                                }


                            });

                            Dialog helpDialog = dialogBuilder.create();
                            try {
                                helpDialog.show();
                            } catch (final Exception e) {
                                // ignore
                            }
                        } else {
                            Intent intent = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardActivity());
                            intent.putExtra("Settings", true);
                            startActivity(intent);
                        }

                        return true;
                    }
                });
            }

            widget = findPreference("button_androidtv");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        // The TV wizard is always WizardActivityTV, whatever getWizardActivity
                        // returns.
                        Intent intent = new Intent(getActivity(), WizardActivityTV.class);
                        intent.putExtra("Settings", true);
                        startActivity(intent);

                        return true;
                    }
                });
            }

            widget = findPreference("check_https_internal");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Switches the internal port only when it still holds the standard port
                        // for the other scheme: turning HTTPS on changes "80" to "443", turning it
                        // off changes "443" to "80". A custom port such as "8080" is left alone,
                        // and the screen is recreated only when the port was changed.
                        if (newValue.equals(true)) {
                            if ("80".equals(ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "80"))) {
                                ProfilePreferences.getInstance().setStringPref("edittext_port_internal", "443");
                                getActivity().recreate();
                            }
                        } else {
                            if ("443".equals(ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "443"))) {
                                ProfilePreferences.getInstance().setStringPref("edittext_port_internal", "80");
                                getActivity().recreate();
                            }
                        }

                        return true;
                    }
                });
            }

            // This guard tests the preference found for check_https_internal, so the host listener
            // below is attached only when that lookup succeeded.
            if (widget != null) {

                // When the internal host changes, each external, FTP and streaming host that is
                // still empty is filled with the same host, and the screen is recreated if any of
                // them was filled so their fields show the new values.
                findPreference("edittext_host_internal").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        boolean recreate = false;

                        if (ProfilePreferences.getInstance().getStringPref("edittext_host_external", "").length() == 0) {
                            String newHost = (String) newValue;
                            if (newHost != null) {
                                newHost = newHost.replace("http://", "").replace("https://", "");
                            }
                            ProfilePreferences.getInstance().setStringPref("edittext_host_external", newHost);
                            recreate = true;
                        }

                        if (ProfilePreferences.getInstance().getStringPref("edittext_host_ftp", "").length() == 0) {
                            ProfilePreferences.getInstance().setStringPref("edittext_host_ftp", (String)newValue);
                            recreate = true;
                        }


                        if (ProfilePreferences.getInstance().getStringPref("edittext_host_streaming", "").length() == 0) {
                            String newHost = (String) newValue;
                            if (newHost != null) {
                                newHost = newHost.replace("http://", "").replace("https://", "");
                            }
                            ProfilePreferences.getInstance().setStringPref("edittext_host_streaming", newHost);
                            recreate = true;
                        }

                        // One recreate covers all three copies, so the screen rebuilds at most
                        // once per change.
                        if (recreate) {
                            getActivity().recreate();
                        }

                        return true;
                    }
                });


            }

            widget = findPreference("edittext_port_internal");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {


                        // Apply port changes only when HTTPS isn't set
                        if ("80".equals(ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_movie", ""))) {
                            // The HTTPS flag is read straight from the SharedPreferences under the
                            // key returned by resolveKey, with false when it is absent.
                            if (!ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_https_internal"), false)) {
                                ProfilePreferences.getInstance().setStringPref("edittext_port_streaming_movie", (String) newValue);
                                getActivity().recreate();
                            }
                        }

                        return true;
                    }
                });
            }


            widget = findPreference("edittext_password_internal");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Same fill-if-empty pattern as the host listener: an external or FTP
                        // password already set is never overwritten, and recreate runs only when
                        // at least one was filled.
                        boolean recreate = false;

                        // Apply password changes only when external or FTP password isn't set
                        if (ProfilePreferences.getInstance().getStringPref("edittext_password_external", "").length() == 0) {
                            ProfilePreferences.getInstance().setStringPref("edittext_password_external", (String)newValue);
                            recreate = true;
                        }

                        if (ProfilePreferences.getInstance().getStringPref("edittext_password_ftp", "").length() == 0) {
                            ProfilePreferences.getInstance().setStringPref("edittext_password_ftp", (String)newValue);
                            recreate = true;
                        }

                        if (recreate) {
                            getActivity().recreate();
                        }

                        return true;
                    }
                });
            }

            widget = findPreference("check_dataupdate");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The check flag is only announced as ALARM_CHANGED_CHECK; returning true
                        // lets the framework store it.
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("ALARM_CHANGED_CHECK", newValue);
                        return true;
                    }
                });
            }

            // These calls come last because attachSummaryListener skips any preference that
            // already has a change listener; here language_id and time_format are therefore only
            // logged, while number_tuners, MAC_profile and timezone_profile, whose only listener
            // so far is the save listener added by bindProfilePreference or none, are treated as
            // described in attachSummaryListener.
            attachSummaryListener(findPreference("language_id"));
            attachSummaryListener(findPreference("time_format"));
            attachSummaryListener(findPreference("number_tuners"));
            attachSummaryListener(findPreference("MAC_profile"));
            attachSummaryListener(findPreference("timezone_profile"));

            AppSettings.fixPreferenceDialog(findPreference("language_id"));
            AppSettings.fixPreferenceDialog(findPreference("time_format"));
        }

        @Override
        public void onDestroy() {
            // Removes this fragment from the AppSettings listeners list, mirroring
            // addPropertyListener in onCreate.
            AppSettings.getInstanceWithContext(getActivity()).listeners.remove(this);

            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // The home button starts a fresh SettingsActivity instead of popping the fragment,
                // which brings the user back to the header list.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only PREFERENCE_CHANGED events whose new value is the key "timezone_profile" or
            // "timezone" clear the database caches; every other event is ignored.
            if ("PREFERENCE_CHANGED".equals(evt.getPropertyName())) {
                if ("timezone_profile".equals(evt.getNewValue()) || "timezone".equals(evt.getNewValue())) {
                    AppSettings.getInstanceWithContext(getActivity()).database.clearCaches();
                }
            }
        }
    }

    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    public static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        // Returns true so the framework persists the value after the summary has been updated.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            updateSummary(preference, value);
            return true;
        }
    };

    /**
     * Checks the receiver connection off the UI thread and reports the outcome in a
     * non-cancellable dialog; it is an inner class, so it holds a reference to its outer
     * SettingsActivity.
     */
    public class ConnectionCheckTask extends AsyncTask<String, Integer, Boolean> {

        public final DialogInterface progressDialog;

        public final SettingsActivity activity;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask guarantees the background
         * step finishes before onPostExecute runs, so the value is complete when it is read.
         */
        public boolean connected = false;


        public ConnectionCheckTask(SettingsActivity act, DialogInterface dialog) {
            activity = act;
            progressDialog = dialog;
        }


        @Override
        public Boolean doInBackground(String... params) {

            // The connection only counts as working when loadDeviceInfo returns something and
            // checkRecordingDirs then also returns true; the second check is skipped when the
            // first already failed.
            connected = Enigma2Client.getInstance().loadDeviceInfo() != null;

            if (connected) {
                connected = Enigma2Client.getInstance().checkRecordingDirs();
            }

            // The outcome is carried in the connected field, so onPostExecute does not use its
            // result parameter.
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Dismissing can throw if the dialog's window has already gone, for example after
                // the activity was recreated; the error is dropped so the result dialog still
                // appears.
                this.progressDialog.dismiss();
            } catch (final Exception e) {
                // ignore
            }

            // Both dialogs use setCancelable(false), so they close only through the OK button,
            // whose listener receives the activity.
            if (connected) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(activity.getResources().getText(R.string.TextOK));
                dialogBuilder.setNeutralButton(R.string.ok, new ConnectionOkClickListener(activity));
                dialogBuilder.show();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
                dialogBuilder.setCancelable(false);
                // The error text is TextError followed by Enigma2Client's lastMessage, joined by
                // one space.
                dialogBuilder.setMessage(activity.getResources().getText(R.string.TextError) + " " + Enigma2Client.getInstance().lastMessage);
                dialogBuilder.setNeutralButton(R.string.ok, new ConnectionErrorClickListener(activity));
                dialogBuilder.show();
            }
        }
    }

    /**
     * Shows pref_profiles with no listeners of its own; only the home button is handled.
     */
    public static class ProfilesPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_profiles);
            setHasOptionsMenu(true);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Chooses the external apps used for info, video and streaming, refusing a choice whose app is
     * not installed.
     */
    public static class ApplicationsPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_applications);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.apps);

            Preference widget = findPreference("imdb_app");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (newValue != null) {
                            // Only the value "0" needs the app: it is accepted when either of the
                            // two package names is installed, otherwise a notice appears and false
                            // keeps the previous value. Any other value is accepted without a
                            // check.
                            if (newValue.toString().equals("0")) {
                                if (AppSettings.getInstanceWithContext(getActivity()).isPackageInstalled("com.imdb.mobile")
                                        || AppSettings.getInstanceWithContext(getActivity()).isPackageInstalled("com.imdb.mobile.kindle")) {
                                    updateSummary(preference, newValue);
                                    return true;
                                }

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

                                dialogBuilder.setTitle(R.string.app_not_installed_title);
                                dialogBuilder.setMessage(R.string.app_not_installed_imdb);

                                dialogBuilder.setPositiveButton(R.string.close, null);

                                final AlertDialog alert = dialogBuilder.create();

                                alert.show();

                                // Returning false leaves the stored value and the summary as they
                                // were before the choice.
                                return false;
                            }
                        }

                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            widget = findPreference("youtube_app");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (newValue != null) {
                            // Same rule as the previous listener with its own pair of package
                            // names: "0" requires one of them to be installed.
                            if (newValue.toString().equals("0")) {
                                if (AppSettings.getInstanceWithContext(getActivity()).isPackageInstalled("com.google.android.youtube")
                                        || AppSettings.getInstanceWithContext(getActivity()).isPackageInstalled("com.amazon.youtube_apk")) {
                                    updateSummary(preference, newValue);
                                    return true;
                                }

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

                                dialogBuilder.setTitle(R.string.app_not_installed_title);
                                dialogBuilder.setMessage(R.string.app_not_installed_youtube);

                                dialogBuilder.setPositiveButton(R.string.close, null);

                                final AlertDialog alert = dialogBuilder.create();

                                alert.show();

                                return false;
                            }
                        }

                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            widget = findPreference("streaming_app");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Looks up the chosen value in pref_streaming_value and takes the label at
                        // the same index from pref_streaming_label, so both arrays must list the
                        // players in the same order.
                        String[] players = getResources().getStringArray(R.array.pref_streaming_value);
                        String[] labels = getResources().getStringArray(R.array.pref_streaming_label);
                        String name = "";
                        int value = 0;
                        for (String player : players) {
                            if (player.equals(newValue)) {
                                name = labels[value];
                                break;
                            } else {
                                value++;
                            }
                        }

                        // The first two entries (index 0 and 1) need no install check; from the
                        // third entry on, the value itself is used as the package name. If the
                        // value is not in the array, value ends at the array length and name stays
                        // "", so the install check still runs.
                        if (value <= 1 || AppSettings.getInstanceWithContext(getActivity()).isPackageInstalled((String) newValue)) {
                            updateSummary(preference, newValue);
                        } else {
                            // The label and the index are passed on to showPlayerMissingDialog,
                            // and false keeps the previous player.
                            AppSettings.showPlayerMissingDialog(getActivity(), name, value);

                            return false;
                        }
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }




            attachSummaryListener(findPreference("youtube_app"));
            attachSummaryListener(findPreference("imdb_app"));
            attachSummaryListener(findPreference("streaming_app"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * EPG settings; changes to radio bouquets or the service limit queue a bouquet refresh on
     * TaskManager.
     */
    public static class EpgPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_epg);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.EPG);

            Preference widget = findPreference("check_radio_bq");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Any toggle of the radio bouquet switch queues a background bouquet
                        // update; the task is not given the new value.
                        BouquetChangeAction bquAction = new BouquetChangeAction("Service Bouquet Update", Task.Priority.BACKGROUND, false);

                        TaskManager.getInstance(getActivity()).addTask(bquAction);

                        return true;
                    }
                });
            }

            widget = findPreference("max_services");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {


                        // When AppSettings.isVersionOne() is true the limit cannot be changed at
                        // all: a notice is shown and false keeps the stored value.
                        if (AppSettings.getInstanceWithContext(getActivity()).isVersionOne()) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

                            dialogBuilder.setTitle(R.string.only_premium_title);
                            dialogBuilder.setMessage(R.string.premium_limit_msg);

                            dialogBuilder.setPositiveButton(R.string.close, null);

                            final AlertDialog alert = dialogBuilder.create();

                            alert.show();

                            return false;
                        }

                        boolean valid = true;
                        try {
                            // A non-numeric value makes Integer.valueOf throw, and the catch then
                            // marks it invalid and stores "1000".
                            int newServiceCount = Integer.valueOf((String) newValue).intValue();
                            if (newServiceCount < 1) {
                                valid = false;
                                // A value below 1, for example "0", is rejected and the stored
                                // limit is reset to "1000".
                                ProfilePreferences.getInstance().setStringPref("max_services", "1000");
                            }

                            // Any value that differs from the stored one queues a high-priority
                            // bouquet update; for example "500" against a stored "1000" queues one
                            // and is accepted.
                            String oldValue = ProfilePreferences.getInstance().getStringPref("max_services", "1000");
                            if (newValue != null && !newValue.equals(oldValue)) {
                                BouquetChangeAction bquAction = new BouquetChangeAction("Bouquet update", Task.Priority.HIGH, false);
                                TaskManager.getInstance(getActivity()).addTask(bquAction);
                            }

                        } catch (Exception ex) {
                            valid = false;
                            ProfilePreferences.getInstance().setStringPref("max_services", "1000");
                        }

                        // The framework stores newValue only when valid is still true.
                        return valid;

                    }
                });
            }

            widget = findPreference("prime_time");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The time arrives as a Long in milliseconds and is stored with
                        // setLongPref before TIME_DATALIST_CHANGED is announced.
                        ProfilePreferences.initialize(getActivity()).setLongPref("prime_time", ((Long) newValue).longValue());
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("TIME_DATALIST_CHANGED", newValue);
                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                ProfilePreferences prefs = ProfilePreferences.initialize(getActivity());
                // The stored time is read as a long under the resolved profile key, with 0 meaning
                // nothing is stored yet.
                long timeValue = prefs.getPrefs().getLong(prefs.resolveKey("prime_time"), 0L);
                if (timeValue == 0) {
                    // With nothing stored, the default is today at 20:15:00.000 in the device's
                    // time zone, expressed as epoch milliseconds.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.set(Calendar.MINUTE, 15);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 20);
                    timeValue = cal.getTimeInMillis();
                }
                // timeValue is the long fallback for loadPreferenceValue, used when the stored
                // value cannot be read as a string.
                loadPreferenceValue(widget, timeValue);


            }

            widget = findPreference("check_overview_onlyprime");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // The flag is stored through ProfilePreferences before
                        // TIME_DATALIST_CHANGED is fired, so listeners reading the preference see
                        // the new value.
                        ProfilePreferences.initialize(getActivity()).setBooleanPref("check_overview_onlyprime", (Boolean) newValue);

                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("TIME_DATALIST_CHANGED", newValue);

                        return true;
                    }
                });
            }

            attachSummaryListener(findPreference("max_services"));
            attachSummaryListener(findPreference("prime_time"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Timeline appearance; each change is announced so listeners can pick up the new font size,
     * row height or description setting.
     */
    public static class TimelinePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_timeline);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.timeline);

            Preference widget = findPreference("timeline_font");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The value is parsed to an Integer before firing, so it must be a decimal
                        // string; otherwise Integer.valueOf throws inside the listener.
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("TIMELINE_FONT_CHANGED", Integer.valueOf((String) newValue));
                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }


            widget = findPreference("timeline_height");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("TIMELINE_HEIGHT_CHANGED", Integer.valueOf((String) newValue));
                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            widget = findPreference("timeline_desc");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The description setting is passed on as given, without parsing and
                        // without a summary.
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("TIMELINE_SETTINGS_CHANGED", newValue);
                        return true;
                    }
                });
            }

            // Only eventpopup_click is still without a listener at this point; timeline_height and
            // timeline_font already have one, so for them the calls only log.
            attachSummaryListener(findPreference("timeline_height"));

            attachSummaryListener(findPreference("timeline_font"));

            attachSummaryListener(findPreference("eventpopup_click"));

            AppSettings.fixPreferenceDialog(findPreference("timeline_font"));
            AppSettings.fixPreferenceDialog(findPreference("timeline_height"));
            AppSettings.fixPreferenceDialog(findPreference("eventpopup_click"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Magazine appearance, wired through one loop over key/event pairs instead of one block per
     * preference.
     */
    public static class MagazinePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_magazine);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.magazine);

            // As for the timeline, each change is announced so that an open magazine redraws.
            for (final String[] pref : new String[][]{{"magazine_font", "MAGAZINE_FONT_CHANGED"},
                    {"magazine_height", "MAGAZINE_HEIGHT_CHANGED"}, {"magazine_width", "MAGAZINE_SETTINGS_CHANGED"}}) {
                // Each pair is a separate final array, so every listener keeps its own event name:
                // for example magazine_width fires MAGAZINE_SETTINGS_CHANGED, not the last name in
                // the loop.
                Preference widget = findPreference(pref[0]);
                if (widget != null) {
                    widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppSettings.getInstanceWithContext(getActivity()).firePropertyChange(pref[1], Integer.valueOf((String) newValue));
                            updateSummary(preference, newValue);
                            return true;
                        }
                    });
                    loadPreferenceSummary(widget);
                }
            }

            attachSummaryListener(findPreference("magazine_font"));

            attachSummaryListener(findPreference("magazine_height"));

            attachSummaryListener(findPreference("magazine_width"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picon settings, including FTP access to the receiver, and starting picon downloads.
     */
    public static class PiconPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Copies the picon folder and the FTP user, password, host and port into their
            // "_profile" keys before inflating; the FTP host defaults to the internal host.
            SettingsActivity.saveProfileValue(getActivity(), "edittext_picon_dir", "/usr/share/enigma2/picon");
            SettingsActivity.saveProfileValue(getActivity(), "edittext_user_ftp", "root");
            SettingsActivity.saveProfileValue(getActivity(), "edittext_password_ftp", "");
            SettingsActivity.saveProfileValue(getActivity(), "edittext_host_ftp", ProfilePreferences.initialize(getActivity()).getStringPref("edittext_host_internal", ""));
            SettingsActivity.saveProfileValue(getActivity(), "edittext_portftp", "21");

            addPreferencesFromResource(R.xml.pref_picon);

            SettingsActivity.bindProfilePreference(this, "edittext_picon_dir", true);

            SettingsActivity.bindProfilePreference(this, "edittext_user_ftp", true);

            // The FTP password is bound with callSummary false, so its value is never written into
            // the summary.
            SettingsActivity.bindProfilePreference(this, "edittext_password_ftp", false);

            SettingsActivity.bindProfilePreference(this, "edittext_host_ftp", true);

            SettingsActivity.bindProfilePreference(this, "edittext_portftp", true);

            setHasOptionsMenu(true);

            currentTitle = getString(R.string.picons_title);

            Preference widget = findPreference("check_usepicons");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The click only announces PICON_DOWNLOADED with no value, so registered
                        // listeners can react to the setting.
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("PICON_DOWNLOADED", null);

                        return false;
                    }
                });
            }

            widget = findPreference("button_updatepicons");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        // Enable Picon Downloads automatically
                        if (!ProfilePreferences.initialize(getActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getActivity()).resolveKey("check_usepicons"), false)) {
                            // Starting an update also turns on check_usepicons when it was off.
                            ProfilePreferences.initialize(getActivity()).setBooleanPref("check_usepicons", true);
                        }

                        // When isBusy() is true, caches are cleared and one PiconDownloadTask is
                        // queued per bouquet at normal priority, with no dialog.
                        if (AppSettings.getInstanceWithContext(getActivity()).isBusy()) {
                            AppSettings.getInstanceWithContext(getActivity()).clearCaches();
                            Iterator<ServiceList> bIt = AppSettings.getInstanceWithContext(getActivity()).getBouquets().iterator();
                            while (bIt.hasNext()) {
                                ServiceList bouquet = bIt.next();
                                PiconDownloadTask piconTask = new PiconDownloadTask("Picon Download bouquet " + bouquet.groupName, Task.Priority.NORMAL, bouquet);
                                TaskManager.getInstance(getActivity()).addTask(piconTask);
                            }

                        } else {

                            // FTP disabled together with download_picons off leaves no source for
                            // picons, so only a message is shown; download_picons counts as on
                            // when it is absent.
                            if (ProfilePreferences.initialize(getActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getActivity()).resolveKey("ftp_disabled"), false) && !ProfilePreferences.initialize(getActivity()).getPrefs().getBoolean(ProfilePreferences.initialize(getActivity()).resolveKey("download_picons"), true)) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                                dialogBuilder.setMessage(getResources().getText(R.string.picons_ftp_disabled));


                                dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alert = dialogBuilder.create();

                                alert.show();

                                return false;
                            }


                            // Otherwise the picon update dialog is opened with the host activity
                            // set on it; a failure to show it is ignored.
                            FragmentManager fm = getFragmentManager();
                            String method = "fragment_piconupdate_dialog";
                            DialogFragment picDialog;
                            picDialog = new PiconUpdateDialog();
                            ((PiconUpdateDialog) picDialog).hostActivity = getActivity();
                            try {
                                picDialog.show(fm, method);
                            } catch (Exception e) {
                                // ignore
                            }
                        }

                        return false;
                    }
                });
            }

            widget = findPreference("button_playerpicons");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {


                        // Opens the wizard on the existing profile in its picon step, as the flags
                        // show: not a new profile, profile mode and picon mode on, stream mode
                        // off.
                        Intent intent = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardActivity());
                        intent.putExtra("Settings", true);
                        intent.putExtra("NewProfile", false);
                        intent.putExtra("ProfileMode", true);
                        intent.putExtra("StreamMode", false);
                        intent.putExtra("PiconMode", true);

                        startActivity(intent);

                        return true;
                    }
                });
            }


            attachSummaryListener(findPreference("edittext_picon_dir"));
            attachSummaryListener(findPreference("picon_short_click"));
            attachSummaryListener(findPreference("picon_long_click"));
            attachSummaryListener(findPreference("edittext_user_ftp"));
            attachSummaryListener(findPreference("edittext_host_ftp"));
            attachSummaryListener(findPreference("edittext_portftp"));
            attachSummaryListener(findPreference("picon_size"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Theme choice, accent colour and search settings; the colour preferences shown depend on the
     * stored theme type.
     */
    public static class ThemePreferenceFragment extends PreferenceFragment {

        /**
         * Null-safe, because a colour preference may have been removed from the screen in onCreate
         * before this is called.
         */
        public void attachThemeColorListener(Preference mPref) {
            if (mPref != null)
                mPref.setOnPreferenceChangeListener(new ThemeColorChangeListener(this));
        }

        /**
         * Returns the index of the first entry equal to intColor, or -1 when none matches;
         * intColor must not be null, as it is unboxed for each comparison.
         */
        public final int indexOfColor(int[] array, Integer intColor) {
            int i = 0;
            for (int val : array) {
                if (val == intColor.intValue())
                    return i;
                i++;
            }

            return -1;
        }

        /**
         * Turns a picked colour into a theme name through its position in the colour array of the
         * given mode, then stores that name.
         */
        public final void saveThemeColor(Object newVal, String mode) {
            String theme = "";
            Integer intColor = (Integer) newVal;
            // Any mode other than "light" uses the dark array. For light, index 2 gives
            // "light_teal"; a colour missing from the array, or past index 11, leaves theme empty.
            if (mode.equals("light")) {
                int[] currentColors = getResources().getIntArray(R.array.picker_colors_light);
                if (indexOfColor(currentColors, intColor) == 0)
                    theme = "light";
                else if (indexOfColor(currentColors, intColor) == 2)
                    theme = "light_teal";
                else if (indexOfColor(currentColors, intColor) == 3)
                    theme = "light_cyan";
                else if (indexOfColor(currentColors, intColor) == 1)
                    theme = "light_grey";
                else if (indexOfColor(currentColors, intColor) == 4)
                    theme = "light_indigo";
                else if (indexOfColor(currentColors, intColor) == 5)
                    theme = "light_yellow";
                else if (indexOfColor(currentColors, intColor) == 6)
                    theme = "light_red";
                else if (indexOfColor(currentColors, intColor) == 7)
                    theme = "light_orange";
                else if (indexOfColor(currentColors, intColor) == 8)
                    theme = "light_gmail";
                else if (indexOfColor(currentColors, intColor) == 9)
                    theme = "light_brown";
                else if (indexOfColor(currentColors, intColor) == 10)
                    theme = "light_green";
                else if (indexOfColor(currentColors, intColor) == 11)
                    theme = "light_dgrey";
            } else {
                // In the dark array only indexes 0 to 5 map to a theme name.
                int[] currentColors = getResources().getIntArray(R.array.picker_colors_dark);
                if (indexOfColor(currentColors, intColor) == 1)
                    theme = "dark_v9";
                else if (indexOfColor(currentColors, intColor) == 0)
                    theme = "dark";
                else if (indexOfColor(currentColors, intColor) == 2)
                    theme = "dark_holo";
                else if (indexOfColor(currentColors, intColor) == 3)
                    theme = "dark_indigo";
                else if (indexOfColor(currentColors, intColor) == 4)
                    theme = "dark_grey";
                else if (indexOfColor(currentColors, intColor) == 5)
                    theme = "dark_dgrey";
            }

            // theme_id is only changed when a name was found.
            if (theme.length() > 0)
                ProfilePreferences.initialize(getActivity()).setStringPref("theme_id", theme);

            // Special case for auto mode
            if (ProfilePreferences.initialize(getActivity()).getStringPref("theme_id_type", "").equals("auto"))
                ProfilePreferences.initialize(getActivity()).setStringPref("theme_id_" + mode, theme);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_misc);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.misc_prefs);

            // Opens ThemeDialog; the click counts as handled whether or not the dialog could be
            // shown.
            Preference widget = findPreference("button_theme");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference prefence) {

                        FragmentManager fm = getFragmentManager();
                        String method = "fragment_theme_dialog";
                        DialogFragment picDialog;
                        picDialog = new ThemeDialog();
                        try {
                            picDialog.show(fm, method);
                        } catch (final Exception e) {
                            // ignore
                        }

                        return true;
                    }
                });
            }

            widget = findPreference("button_customsearch");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference prefence) {

                        FragmentManager fm = getFragmentManager();
                        String method = "fragment_search_dialog";
                        // The search dialog opens with its filter field set to null before it is
                        // shown.
                        DialogFragment picDialog = new CustomSearchDialog();
                        try {
                            ((CustomSearchDialog) picDialog).filter = null;
                            picDialog.show(fm, method);
                        } catch (final Exception e) {
                            // ignore
                        }

                        return true;
                    }
                });
            }

            widget = findPreference("theme_id_type");
            if (widget != null) {

                final String currentT = currentTitle;

                // Trigger the listener immediately with the preference's current value.
                widget.setOnPreferenceChangeListener(summaryUpdater);
                summaryUpdater.onPreferenceChange(widget,
                        PreferenceManager
                                .getDefaultSharedPreferences(widget.getContext())
                                .getString(widget.getKey(), ""));

                // This listener replaces summaryUpdater, which was attached only to fill the
                // summary once from the stored string.
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final Object newVal = newValue;

                        ProfilePreferences.getInstance().setStringPref("theme_id_type", (String) newVal);

                        // The base theme is chosen by prefix: "light…" gives light, "auto…" gives
                        // auto, "amoled…" gives amoled, anything else dark.
                        if (((String) newVal).startsWith("light"))
                            ProfilePreferences.getInstance().setStringPref("theme_id", "light");
                        else if (((String) newVal).startsWith("auto"))
                            ProfilePreferences.getInstance().setStringPref("theme_id", "auto");
                        else if (((String) newVal).startsWith("amoled"))
                            ProfilePreferences.getInstance().setStringPref("theme_id", "amoled");
                        else
                            ProfilePreferences.getInstance().setStringPref("theme_id", "dark");

                        // Both stored accent colours are removed so the new base theme starts
                        // without a colour picked under the old one.
                        ProfilePreferences.initialize(getActivity()).removePref("theme_color_light");
                        ProfilePreferences.initialize(getActivity()).removePref("theme_color_dark");

                        AppSettings.getInstanceWithContext(getActivity()).clearCaches();

                        // The screen is recreated at once, and RECREATE_ACTIVITY tells other
                        // listeners to rebuild as well.
                        getActivity().recreate();

                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("RECREATE_ACTIVITY", null);

                        // Returning false stops the framework from storing the value;
                        // theme_id_type was already written through ProfilePreferences.
                        return false;
                    }
                });
            }

            attachSummaryListener(findPreference("theme_id_type"));
            attachSummaryListener(findPreference("starttab"));
            attachSummaryListener(findPreference("use_volumekeys"));

            // The colour preferences shown depend on the theme type: amoled shows none, auto shows
            // both, light shows only the light one, and every other type only the dark one.
            String themeType = ProfilePreferences.initialize(getActivity()).getStringPref("theme_id_type", "light");

            if (themeType.equalsIgnoreCase("amoled")) {
                widget = findPreference("theme_color_dark");
                if (widget != null)
                    getPreferenceScreen().removePreference(widget);
                widget = findPreference("theme_color_light");
                if (widget != null)
                    getPreferenceScreen().removePreference(widget);
            } else if (themeType.equalsIgnoreCase("auto")) {
                attachThemeColorListener(findPreference("theme_color_light"));
                attachThemeColorListener(findPreference("theme_color_dark"));
            } else if (themeType.equalsIgnoreCase("light")) {
                widget = findPreference("theme_color_dark");
                if (widget != null)
                    getPreferenceScreen().removePreference(widget);
                attachThemeColorListener(findPreference("theme_color_light"));
            } else {
                widget = findPreference("theme_color_light");
                if (widget != null)
                    getPreferenceScreen().removePreference(widget);
                attachThemeColorListener(findPreference("theme_color_dark"));
            }
            widget = findPreference("theme_id");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // A new theme_id is saved and the app is restarted through AppSettings;
                        // false keeps the framework from persisting it a second time.
                        ProfilePreferences.getInstance().setStringPref("theme_id", (String) newValue);
                        AppSettings.restartApp(getActivity());

                        loadPreferenceSummary(preference);
                        return false;
                    }

                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            AppSettings.fixPreferenceDialog(findPreference("theme_color_light"));
            AppSettings.fixPreferenceDialog(findPreference("theme_color_dark"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Movie list settings: folders, covers, directory updates and editors for tags and recording
     * paths.
     */
    public static class MoviePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Copies the movie and trash folders into their "_profile" keys; only the trash folder
            // gets the generic save listener, and the movie folder gets its own listener below.
            SettingsActivity.saveProfileValue(getActivity(), "edittext_movie_dir", "/media/hdd/movie");
            SettingsActivity.saveProfileValue(getActivity(), "edittext_trash_dir", "/media/hdd/movie/.Trash");

            addPreferencesFromResource(R.xml.pref_movie);

            SettingsActivity.bindProfilePreference(this, "edittext_trash_dir", true);

            setHasOptionsMenu(true);
            currentTitle = getString(R.string.tab_movies2);

            Preference widget = findPreference("edittext_movie_dir_profile");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The chosen folder is written back under edittext_movie_dir, and a
                        // PathFlagAction is queued to update the location.
                        ProfilePreferences.getInstance().setStringPref("edittext_movie_dir", (String) newValue);

                        PathFlagAction pathAction = new PathFlagAction("Location Update", Task.Priority.NORMAL_BEFORE, false, null, false);
                        TaskManager.getInstance(getActivity()).addTask(pathAction);

                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            widget = findPreference("check_use_cover_hq");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {


                        // Turning HQ covers on asks first: yes clears the stored covers and queues
                        // a cover update, no turns the switch back off. Either way the listener
                        // returns true, so the value is stored as true until the user answers no.
                        if ((Boolean) newValue) {

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

                            dialogBuilder.setTitle(R.string.coverupdate_title);
                            dialogBuilder.setMessage(R.string.coverupdate_msg);

                            dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    AppSettings.getInstanceWithContext(getActivity()).database.clearMovieCovers();

                                    TaskManager.getInstance(getActivity()).addTask(new CoverUpdateTask("Cover Update", Task.Priority.BACKGROUND));

                                }
                            });

                            dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both the stored flag and the widget are reset, with the
                                    // widget handled as a SwitchPreference or a
                                    // CheckBoxPreference, so the screen matches storage.
                                    ProfilePreferences.getInstance().setBooleanPref("check_use_cover_hq", false);

                                    if (preference instanceof SwitchPreference)
                                        ((SwitchPreference) preference).setChecked(false);
                                    else if (preference instanceof CheckBoxPreference)
                                        ((CheckBoxPreference) preference).setChecked(false);

                                }


                            });

                            Dialog helpDialog = dialogBuilder.create();
                            try {
                                helpDialog.show();
                            } catch (final Exception e) {
                                // ignore
                            }
                        } else {
                            // Turning HQ covers off deletes every row of the cover table, since a
                            // null where clause matches all rows, and MOVIE_DATA_AVAILABLE is
                            // fired so views reload.
                            AppSettings.getInstanceWithContext(getActivity()).database.database.delete("cover", null, null);

                            AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("MOVIE_DATA_AVAILABLE", null);

                        }

                        return true;
                    }
                });

            }

            widget = findPreference("check_autoupdatedirs");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {

                        if ((Boolean) newValue) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                            dialog.setTitle(R.string.autoupdate_dirs);
                            dialog.setMessage(R.string.autoupdate_dirs_msg);

                            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface widget, int whichButton) {

                                    widget.dismiss();

                                }
                            });

                            try {
                                // The notice is shown through runOnUiThread; if that fails, the
                                // exception is logged and the value is still accepted.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        final AlertDialog dialogBuilder = dialog.create();

                                        dialogBuilder.show();
                                    }
                                });

                            } catch (Exception e) {
                                AppSettings.logError("Exception", e);
                            }
                        }
                        return true;
                    }
                });
            }

            widget = findPreference("button_edit_tags");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new MovieEditorClickListener(this));
            }

            widget = findPreference("movie_update");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new MovieUpdateClickListener(this));
            }

            widget = findPreference("button_recording_paths");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new RecordingPathClickListener(this));
            }

            attachSummaryListener(findPreference("edittext_movie_dir_profile"));
            attachSummaryListener(findPreference("edittext_trash_dir_profile"));
            attachSummaryListener(findPreference("movie_sort"));
            attachSummaryListener(findPreference("movie_freespace"));
            attachSummaryListener(findPreference("movie_skip_short"));
            attachSummaryListener(findPreference("movie_skip_long"));

            AppSettings.fixPreferenceDialog(findPreference("edittext_movie_dir"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);

                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Background data update: what is updated, how often, and at what time.
     */
    public static class DataUpdatePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_dataupdate);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.dataupdate_title);

            Preference widget = findPreference("edittext_dataupdate_content");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public boolean onPreferenceClick(Preference preference) {

                        DialogFragment dataUpdateDialog;

                        FragmentManager fm = getFragmentManager();
                        String method = "fragment_dataupdate_dialog";
                        // useLastSettings is set to true, so the dialog is opened with its last
                        // settings.
                        dataUpdateDialog = new DataUpdateDialog();
                        ((DataUpdateDialog) dataUpdateDialog).hostActivity = getActivity();
                        ((DataUpdateDialog) dataUpdateDialog).useLastSettings = true;
                        dataUpdateDialog.show(fm, method);

                        return false;
                    }
                });
            }

            widget = findPreference("update_interval");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        AppSettings.fixPreferenceDialog(preference);

                        // Each interval change is announced as ALARM_CHANGED_INTERVAL with the new
                        // value; update_time below does the same with ALARM_CHANGED_TIME.
                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("ALARM_CHANGED_INTERVAL", newValue);

                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            widget = findPreference("update_time");
            if (widget != null) {
                AppSettings.fixPreferenceDialog(widget);
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        AppSettings.fixPreferenceDialog(preference);

                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("ALARM_CHANGED_TIME", newValue);

                        updateSummary(preference, newValue);
                        return true;
                    }
                });

                // Trigger the listener immediately with the preference's current value.
                loadPreferenceSummary(widget);
            }

            attachSummaryListener(findPreference("zap_before"));
            attachSummaryListener(findPreference("update_interval"));
            attachSummaryListener(findPreference("update_time"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);

                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Timer settings, including VPS, the default recording folder and automatic timers.
     */
    public static class TimerPreferenceFragment extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_timer);
            setHasOptionsMenu(true);

            currentTitle = getString(R.string.tab_timer);

            Preference widget = findPreference("check_timer_vps");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // The VPS dialog opens only when the switch is turned on; turning it off
                        // just stores the value.
                        if ((Boolean) newValue) {

                            FragmentManager fm = getFragmentManager();
                            VpsDialog vpsDialog = new VpsDialog();
                            vpsDialog.hostActivity = getActivity();
                            try {
                                vpsDialog.show(fm, "fragment_vps_dialog");
                            } catch (Exception e) {
                                // Ignore
                            }
                        }

                        return true;
                    }
                });
            }

            widget = findPreference("button_vps_services");
            if (widget != null) {
                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {

                        FragmentManager fm = getFragmentManager();
                        VpsDialog vpsDialog = new VpsDialog();
                        vpsDialog.hostActivity = getActivity();
                        try {
                            vpsDialog.show(fm, "fragment_vps_dialog");
                        } catch (Exception e) {
                            // Ignore
                        }

                        return true;
                    }
                });
            }

            widget = findPreference("default_movie_location");
            if (widget != null) {
                // The folder list is built once when the screen is created: index 0 is the
                // location_default label, followed by the path history in iteration order, so the
                // array has one more entry than the history.
                PathHistory paths = AppSettings.getInstanceWithContext(getActivity()).loadFiles(true, false, null);
                final String[] entries = new String[paths.pathHistory.size() + 1];
                entries[0] = getActivity().getString(R.string.location_default);
                int counter = 1;
                Iterator<String> pIt = paths.pathHistory.iterator();
                while (pIt.hasNext()) {
                    String location = pIt.next();
                    entries[counter++] = location;
                }

                widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {

                        // Preselects the stored folder; an empty value or a folder no longer in
                        // the list selects index 0. With entries [default, "/media/hdd/movie",
                        // "/media/usb"] and "/media/usb" stored, index 2 is selected.
                        int counter = 0;
                        String currentLocation = ProfilePreferences.getInstance().getStringPref("default_movie_location", "");
                        if (currentLocation != null && currentLocation.length() > 0) {
                            int index = 0;
                            for (String entry : entries) {
                                if (currentLocation.equals(entry)) {
                                    counter = index;
                                    break;
                                }
                                index++;
                            }
                        }
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                        dialogBuilder.setTitle(getString(R.string.default_location_timer_title));

                        dialogBuilder.setNegativeButton(R.string.cancel, null);
                        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do

                            }
                        });

                        // A choice is saved as soon as the item is tapped, so OK only closes the
                        // dialog; index 0 stores an empty string rather than the label text.
                        dialogBuilder.setSingleChoiceItems(entries, counter,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int item) {

                                        if (item == 0) {
                                            ProfilePreferences.getInstance().setStringPref("default_movie_location", "");
                                            updateSummary(preference, "");
                                        } else {
                                            ProfilePreferences.getInstance().setStringPref("default_movie_location", entries[item]);
                                            updateSummary(preference, entries[item]);
                                        }

                                    }
                                }
                        );
                        Dialog helpDialog = dialogBuilder.create();
                        try {
                            helpDialog.show();
                        } catch (final Exception e) {
                            // ignore
                        }
                        return true;
                    }
                });
            }


            widget = findPreference("check_autotimer");
            if (widget != null) {
                widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // The flag is stored before AUTOTIMER_USE_CHANGED is fired, so listeners
                        // that read it see the new state.
                        ProfilePreferences.initialize(getActivity()).setBooleanPref("check_autotimer", (Boolean) newValue);

                        AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("AUTOTIMER_USE_CHANGED", null);

                        return true;
                    }
                });
            }

            AppSettings.fixPreferenceDialog(findPreference("timer_before"));
            AppSettings.fixPreferenceDialog(findPreference("timer_after"));

            attachSummaryListener(findPreference("timer_before"));
            attachSummaryListener(findPreference("timer_after"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);

                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds, edits and deletes connection profiles, each through the wizard or through dialogs.
     */
    public static class ConnectionProfilesPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_profiles);
            setHasOptionsMenu(true);
            currentTitle = getString(R.string.pref_connectionprofiles);

            // Add button
            findPreference("button_profile_new").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {


                    // When isVersionOne() is true no new profile can be added; a notice is shown
                    // instead.
                    if (AppSettings.getInstanceWithContext(getActivity()).isVersionOne()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

                        dialogBuilder.setTitle(R.string.only_premium_title);
                        dialogBuilder.setMessage(R.string.only_premium_msg);

                        dialogBuilder.setPositiveButton(R.string.close, null);

                        final AlertDialog alert = dialogBuilder.create();

                        alert.show();

                        return true;
                    }

                    // All background tasks are cancelled before the wizard opens.
                    TaskManager.getInstance(getActivity()).cancelAll();

                    Intent intent = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardActivity());
                    intent.putExtra("Settings", true);
                    intent.putExtra("ProfileMode", true);
                    intent.putExtra("NewProfile", true);
                    // A new profile receives one more than the highest existing profile key as its
                    // ProfileID. With keys 0,1,2 it gets 3.
                    int newProfileId = 0;
                    // Each key is trimmed and parsed as an int; a key that is not a number makes
                    // parseInt throw and the wizard does not open. With no keys the new ID is 0.
                    for (String profileKey : ProfilePreferences.initialize(getActivity()).getProfileKeys())
                        newProfileId = Math.max(newProfileId, Integer.parseInt(profileKey.trim()) + 1);
                    intent.putExtra("ProfileID", newProfileId);
                    startActivity(intent);

                    return true;
                }
            });

            // Add edit button
            findPreference("button_profile_edit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Show dialog with all profiles
                    List<String> profileNames = ProfilePreferences.initialize(getActivity()).getProfileNames();
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                    dialogBuilder.setTitle(R.string.choose_profile_edit);


                    try {
                        // The list shows profile names in stored order; a tap at index which opens
                        // the profile whose key is at that same index, so names and keys must stay
                        // in step.
                        dialogBuilder.setItems(profileNames.toArray(new CharSequence[profileNames.size()]), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {


                                // Cancel all background tasks
                                TaskManager.getInstance(getActivity()).cancelAll();

                                Intent intent = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardActivity());
                                intent.putExtra("Settings", true);
                                intent.putExtra("NewProfile", false);
                                intent.putExtra("ProfileMode", true);
                                intent.putExtra("ProfileID", ProfilePreferences.initialize(getActivity()).getProfileKeyAt(which));

                                startActivity(intent);

                            }
                        });

                        dialogBuilder.setPositiveButton(R.string.cancel, null);

                        final AlertDialog alert = dialogBuilder.create();

                        alert.show();
                    } catch (Exception ex) {
                        // Ignore
                    }

                    return true;
                }
            });

            // Add delete profile button
            findPreference("button_profile_delete").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Show dialog with all profiles
                    final List<String> profileNames = ProfilePreferences.initialize(getActivity()).getProfileNames();

                    // With a single profile nothing can be deleted; a notice is shown instead.
                    if (profileNames.size() == 1) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());

                        dialogBuilder.setTitle(R.string.cannot_delete_profile);
                        dialogBuilder.setMessage(R.string.cannot_delete_profile_msg);
                        dialogBuilder.setPositiveButton(R.string.close, null);
                        Dialog alert = dialogBuilder.create();
                        try {
                            alert.show();
                        } catch (final Exception e) {
                            // ignore
                        }

                        return true;
                    }


                    // The first profile is removed from the shown list so it can never be chosen;
                    // rw + 1 below maps a tap back to the stored index. With names [A, B, C], B
                    // and C are shown and tapping C gives index 2.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                    dialogBuilder.setTitle(R.string.choose_delete_profile);

                    // Remove default
                    profileNames.remove(0);

                    dialogBuilder.setItems(profileNames.toArray(new CharSequence[profileNames.size()]), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int rw) {

                            final int which = rw + 1;
                            final int profileId = ProfilePreferences.initialize(getActivity()).getProfileKeyAt(which);
                            final String profileName = ProfilePreferences.initialize(getActivity()).getProfileNameById(profileId);
                            // Whether the profile being deleted is the active one is captured
                            // here, so the active profile can be switched after the data is gone.
                            final boolean isActive = (ProfilePreferences.initialize(getActivity()).activeProfile == profileId);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppSettings.getInstanceWithContext(getActivity()).getAlertDialogTheme());
                            dialogBuilder.setTitle(R.string.delete_profile);
                            dialogBuilder.setMessage(MessageFormat.format(getString(R.string.delete_profile_question), profileName));
                            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    int counter = 0;
                                    ProfilePreferences ppref = ProfilePreferences.initialize(getActivity());

                                    // Remove profile entry
                                    List<String> keys = ppref.getProfileKeys();
                                    Iterator<String> it = keys.iterator();
                                    while (it.hasNext()) {
                                        String profileKey = it.next();
                                        // Keys are compared as strings, so profileId 3 matches the
                                        // key "3"; counter is its index in the stored lists.
                                        if (("" + profileId).equals(profileKey)) {
                                            List<String> profileList = ppref.getProfileNames();
                                            List<String> keyList = ppref.getProfileKeys();
                                            // The same index is removed from both lists, which are
                                            // then joined with commas and written back; deleting
                                            // key "1" from "0,1,2" stores "0,2".
                                            keyList.remove(counter);
                                            profileList.remove(counter);

                                            String csProfileList = "";
                                            String csKeyList = "";

                                            for (String profileItem : profileList) {
                                                if (csProfileList.length() == 0)
                                                    csProfileList = profileItem;
                                                else
                                                    csProfileList = csProfileList + "," + profileItem;
                                            }

                                            for (String keyItem : keyList) {
                                                if (csKeyList.length() == 0)
                                                    csKeyList = keyItem;
                                                else
                                                    csKeyList = csKeyList + "," + keyItem;
                                            }

                                            // commit writes both lists at once and waits for the
                                            // write, before the listeners are told that the
                                            // profile list has changed.
                                            SharedPreferences.Editor edit = ProfilePreferences.getInstance().getEditor();
                                            edit.putString("profile_list", csProfileList);
                                            edit.putString("profile_keys", csKeyList);
                                            edit.commit();

                                            break;
                                        }

                                        counter++;
                                    }

                                    // Notify that the profile list changed
                                    AppSettings.log("Profile delete: " + profileId, false, false, false);

                                    AppSettings.getInstanceWithContext(ppref.context).firePropertyChange("PROFILE_LIST_CHANGED", null);

                                    // Cancel all background tasks
                                    TaskManager.getInstance(getActivity()).cancelAll();

                                    // Delete the EPG data of the profile
                                    DatabaseHelper db = AppSettings.getInstanceWithContext(getActivity()).database;
                                    AppSettings.log("Database delete EPG data for profile " + profileId, false, false, false);
                                    // Events, movies and timers of the profile are deleted in one
                                    // transaction, so the three deletes are stored together.
                                    db.database.beginTransactionNonExclusive();
                                    db.database.delete("events", db.getProfileWhereClause(false, false, profileId), null);
                                    db.database.delete("movies", db.getProfileWhereClause(false, true, profileId), null);
                                    db.database.delete("timer", db.getProfileWhereClause(false, false, profileId), null);
                                    db.database.setTransactionSuccessful();
                                    db.database.endTransaction();
                                    AppSettings.log("Database delete EPG data finished for profile " + profileId, false, false, false);

                                    // Display message
                                    Toast mt = Toast.makeText(getActivity(), getString(R.string.deleted_profile) + " " + profileName, Toast.LENGTH_LONG);
                                    try {
                                        mt.show();
                                    } catch (Exception ex) {
                                        // Ignore
                                    }

                                    // When the deleted profile was active, the profile at index 0
                                    // becomes active, which can never be the deleted one because
                                    // index 0 is excluded from the choice.
                                    if (isActive)
                                        ProfilePreferences.initialize(getActivity()).setActiveProfileByIndex(0);
                                }
                            });

                            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Nothing to do
                                }


                            });

                            Dialog helpDialog = dialogBuilder.create();
                            try {
                                helpDialog.show();
                            } catch (final Exception e) {
                                // ignore
                            }

                        }
                    });

                    dialogBuilder.setPositiveButton(R.string.cancel, null);

                    final AlertDialog alert = dialogBuilder.create();

                    alert.show();

                    return true;
                }
            });
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);

                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Copies the stored value of name, or defaultValue when it is missing, to the key name +
     * "_profile", so a screen bound to that key starts with the current value.
     */
    public static void saveProfileValue(Activity act, String name, String defaultValue) {
        // Init value for profile and store original value
        ProfilePreferences.initialize(act);
        String newName = name + "_profile";
        String newValue = ProfilePreferences.getInstance().getStringPref(name, defaultValue);
        SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
        editor.putString(newName, newValue);
        editor.commit();
    }


    /**
     * Attaches a PreferenceSaveListener, built from the original key and callSummary, to the
     * "_profile" preference; a missing preference is skipped.
     */
    public static void bindProfilePreference(PreferenceFragment pref, String oldName, final boolean callSummary) {
        String newName = oldName + "_profile";
        Preference newPreference = pref.findPreference(newName);
        if (newPreference != null)
            newPreference.setOnPreferenceChangeListener(new PreferenceSaveListener(oldName, callSummary));

        // loadPreferenceSummary does nothing for a null preference, so a missing "_profile" entry
        // is harmless here.
        if (callSummary)
            loadPreferenceSummary(newPreference);
    }

    /**
     * Attaches the summary listener unless the preference already has a change listener.
     */
    public static void attachSummaryListener(Preference widget) {
        // A preference with an existing listener is left unchanged and its title is logged, which
        // is why fragments attach their specific listeners first.
        if (widget != null && widget.getOnPreferenceChangeListener() == null) {
            widget.setOnPreferenceChangeListener(summaryUpdater);
            // Trigger the listener immediately with the preference's current value.
            loadPreferenceSummary(widget);
        } else if (widget != null) {
            AppSettings.log("Ignoring settings because already set: " + widget.getTitle(), false, false, false);
        }
    }

    /**
     * The configured language is applied to the base context before the activity uses any
     * resources.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        // Apply configured locale
        super.attachBaseContext(AppSettings.applyLanguage(newBase));
    }

    /**
     * Fragments start the wizard through this method, so a subclass can return a different wizard
     * class.
     */
    public Class<?> getWizardActivity() {
        return WizardActivityMaterial.class;
    }


    /**
     * Checks if the screen is extra large
     */
    public static boolean isTabletLayout(Context context) {
        // Compares the size bits of screenLayout: large (3) gives false, xlarge (4) gives true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Uses 0 as the fallback value for loadPreferenceValue.
     */
    public static void loadPreferenceSummary(Preference preference) {
        loadPreferenceValue(preference, 0);
    }

    /**
     * Shows the stored value of the preference as its summary, reading it as a string first and as
     * a long second; a null preference is ignored.
     */
    public static void loadPreferenceValue(Preference preference, Object extValue) {
        if (preference != null) {
            try {
                // getString throws ClassCastException when the stored value is not a string, for
                // example a time kept as a long, which sends control to the retry below.
                updateSummary(preference, PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
            } catch (Exception ex) {
                // not a string preference, retry as long value
                AppSettings.log("Wrong settings type: " + preference.getTitle(), false, false, false);
                // The retry reads a long with extValue as the default; if it also fails, the
                // summary is left as it was.
                try {
                    updateSummary(preference, PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getLong(preference.getKey(), ((Long) extValue).longValue()));
                } catch (Exception ex2) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Sets the summary from value: the matching entry label for a list, a formatted time for a
     * TimePreference, the plain text for anything else. value must not be null.
     */
    public static void updateSummary(Preference preference, Object value) {
        String stringValue = value.toString();

        // plain summary
        CharSequence s = stringValue;

        AppSettings.fixPreferenceDialog(preference);

        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // For values ["0","1"] and value "1", index 1 gives the second entry label; a value
            // not in the list, such as "7", is shown as "7".
            int idx = list.findIndexOfValue(stringValue);
            s = (idx >= 0 ? list.getEntries()[idx] : s);
        } else if (preference instanceof TimePreference) {
            // A TimePreference value must be a Long in milliseconds; it is formatted with
            // DatabaseHelper.getTimeFormat().
            Calendar c = GregorianCalendar.getInstance();
            c.setTimeInMillis(((Long) value).longValue());
            s = DatabaseHelper.getTimeFormat().format(c.getTime());
        }

        preference.setSummary(s);
    }

    /**
     * PreferenceActivity calls this before opening a fragment by name; only the settings and
     * player fragments listed are allowed, and any other name returns false.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        if (PreferenceFragment.class.getName().equals(fragmentName)
                || EpgPreferenceFragment.class.getName().equals(fragmentName)
                || TimelinePreferenceFragment.class.getName().equals(fragmentName)
                || MagazinePreferenceFragment.class.getName().equals(fragmentName)
                || ConnectionProfilesPreferenceFragment.class.getName().equals(fragmentName)
                || ProfilesPreferenceFragment.class.getName().equals(fragmentName)
                || TimerPreferenceFragment.class.getName().equals(fragmentName)
                || MoviePreferenceFragment.class.getName().equals(fragmentName)
                || ThemePreferenceFragment.class.getName().equals(fragmentName)
                || ApplicationsPreferenceFragment.class.getName().equals(fragmentName)
                || AdminPreferenceFragment.class.getName().equals(fragmentName)
                || PiconPreferenceFragment.class.getName().equals(fragmentName)
                || DataUpdatePreferenceFragment.class.getName().equals(fragmentName)
                || PlayerSettingsActivity.PlayerProfilePreferenceFragment.class.getName().equals(fragmentName)
                || PlayerSettingsActivity.DecoderPreferenceFragment.class.getName().equals(fragmentName)
                || PlayerSettingsActivity.AudioPreferenceFragment.class.getName().equals(fragmentName)
                || PlayerSettingsActivity.ChromecastPreferenceFragment.class.getName().equals(fragmentName)
                || PlayerSettingsActivity.PlayerMiscPreferenceFragment.class.getName().equals(fragmentName)
                || PlayerSettingsActivity.PlayerAdminPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

    /**
     * Applies the stored theme, then the ThemeManager theme, to this activity.
     */
    public void registerListeners() {
        final SettingsActivity act = this;

        AppSettings.getInstanceWithContext(act).applyStoredTheme(act);

        app.billing.ThemeManager.getInstance(act).applyTheme(act);
    }

    /**
     * After going back, the title shows the generic settings title again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        currentTitle = getString(R.string.menu_settings);
        setTitle(currentTitle);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {

        super.onBuildHeaders(target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the theme is set before any view is created; onResume
        // calls it again after each return to the screen.
        registerListeners();

        super.onCreate(savedInstanceState);

        AppCompatDelegate delegate = getDelegate();
        // The up arrow is only enabled when the delegate provides an action bar.
        ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppSettings.setStatusBarTranslucent(this);

        isResumed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isResumed = false;
    }

    /**
     * Determines if the device is in multi-pane mode
     *
     * @return True if more than 1 fragment can be displayed at once
     */
    @Override
    public boolean onIsMultiPane() {
        return isTabletLayout(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen fires VIEWSETTINGS_CHANGED on the application context, so other
        // screens can read the new settings.
        AppSettings.getInstanceWithContext(getApplicationContext()).firePropertyChange("VIEWSETTINGS_CHANGED", null);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // A tablet layout always shows the generic title, since several panes are visible at
            // once.
            if (currentTitle == null || isTabletLayout(this)) {
                currentTitle = getString(R.string.menu_settings);
            }

            // here we jump through many hoops to insert the toolbar into the content

            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            // The toolbar is inserted as the first child of the LinearLayout three levels above
            // android.R.id.list; any cast or null failure is caught and logged, and the screen
            // then stays without it.
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
            root.addView(bar, 0);

            // The toolbar's back arrow behaves like the system back button.
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            bar.setTitle(currentTitle);
            bar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        } catch (Exception ex) {
            AppSettings.logError("Exception onPostCreate", ex);
        }

    }

    @Override
    public void onResume() {


        super.onResume();

        registerListeners();

        // Set again here, because only onCreate and onResume set the flag to true.
        isResumed = true;
    }


}
