/*
 * Reads the raw change log and turns it into dialog text: each "$" line becomes a version heading
 * and every other non-blank line a bullet. The constructor fixes the installed version and the
 * last confirmed one. createDialog builds the alert from getLog, and its OK listener stores the
 * confirmation that later limits what getLog shows with onlyNew.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The change log of res/raw/changelog. A line "$ version" starts the entries of that version,
 * newest first. The version whose entries the user has confirmed is kept under PREFS_VERSION_KEY.
 */
public class ChangelogDialog {
    public final Context context;
    public String version;
    public final String lastVersion;

    public ChangelogDialog(Context context) {
        this.context = context;
        String name = "";
        try {
            // A failed package lookup leaves the name empty, and a null versionName is mapped to
            // "" below, so version is never null.
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        this.version = name != null ? name : "";
        // lastVersion is read once here, so a confirmation stored later only shows in a new
        // instance.
        this.lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_VERSION_KEY", "");
    }

    /**
     * With onlyNew, the entries down to the last confirmed version are shown (all of them on the
     * first run); otherwise the full log. OK confirms the current version.
     */
    public Dialog createDialog(Activity activity, boolean onlyNew) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
        builder.setTitle(onlyNew ? R.string.changelog_title : R.string.changelog_full_title);
        builder.setMessage(getLog(onlyNew));
        builder.setPositiveButton(R.string.ok, new VersionSaveListener(this, false, activity));
        builder.setNeutralButton(R.string.rate_title, new RateDialogListener(this, activity));
        return builder.create();
    }

    public String getLog(boolean onlyNew) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.changelog), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Example with lastVersion 2.0 and onlyNew: the lines "$ 2.1", "Fix", "", "$
                    // 2.0", "Old" give "2.1\n• Fix"; reading stops at the 2.0 heading, and the
                    // blank line is skipped.
                    line = line.trim();
                    if (line.startsWith("$")) {
                        String entryVersion = line.substring(1).trim();
                        if (onlyNew && entryVersion.equals(lastVersion)) {
                            break;
                        }
                        // A blank line separates each version's block from the one before it; the
                        // first heading gets none.
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(entryVersion).append("\n");
                    } else if (line.length() > 0) {
                        sb.append("\u2022 ").append(line).append("\n");
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // On a read error the text gathered so far is still returned; trim also drops the
            // final line break.
            AppSettings.logError("Changelog not readable", e);
        }
        return sb.toString().trim();
    }
}
