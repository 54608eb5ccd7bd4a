/*
 * Picks and applies the activity theme from profile preferences. getInstance keeps one shared
 * instance whose context is filled once; applyTheme resolves the theme name, optionally from the
 * system night mode, maps it to a style and then sets the system bar colors. setTheme only takes
 * effect if applyTheme runs before the activity inflates its views.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;
import app.enigma2.AppSettings;
import app.util.MessageUtils;

/**
 * Handles application theming logic.
 */
public class ThemeManager {
    public Context context = null;

    public static ThemeManager instance = null;

    public ThemeManager(Context ctx) {
        if (ctx != null) {
            this.context = ctx;
        }
    }

    public static ThemeManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new ThemeManager(ctx);
        }
        // A later call stores its context only if none is set yet, e.g. when the first call passed
        // null.
        if (instance.context == null) {
            instance.context = ctx;
        }
        return instance;
    }

    public void applyTheme(Activity act) {
        AppSettings.getInstanceWithContext(act).clearCaches();
        String themeId = ProfilePreferences.initialize(act).getStringPref("theme_id", "light");
        MessageUtils.reportText("Setting theme ", themeId, false, false, false);

        int newtheme = R.style.Theme_ZenroTec_Material_Light_Player_Video;
        boolean isPlayerManual = act instanceof PlayerVideoActivity;

        // The manual theme_id is the default and stays in effect unless theme_id_type is auto.
        String currentMode = ProfilePreferences.initialize(act).getStringPref("theme_id", "light");

        // With theme_id_type unset, auto applies: night mode picks theme_id_dark (default dark),
        // day mode theme_id_light (default light), and an undefined mode keeps theme_id.
        if ("auto".equals(ProfilePreferences.initialize(act).getStringPref("theme_id_type", "auto"))) {
            switch (act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    currentMode = ProfilePreferences.initialize(act).getStringPref("theme_id_light", "light");
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    currentMode = ProfilePreferences.initialize(act).getStringPref("theme_id_dark", "dark");
                    break;
            }
        }

        // The style chosen before this switch is always replaced. A PlayerVideoActivity always
        // gets the light video style; other activities get light, dark_holo, amoled, or the dark
        // style for "dark" and any unknown name.
        switch (currentMode) {
            case "light":
                newtheme = !isPlayerManual ? R.style.Theme_ZenroTec_Material_Light_Player : R.style.Theme_ZenroTec_Material_Light_Player_Video;
                break;
            case "dark_holo":
                newtheme = !isPlayerManual ? R.style.Theme_ZenroTec_Material_Dark_Retro_Player : R.style.Theme_ZenroTec_Material_Light_Player_Video;
                break;
            case "amoled":
                newtheme = !isPlayerManual ? R.style.Theme_ZenroTec_Material_AMOLED_Player : R.style.Theme_ZenroTec_Material_Light_Player_Video;
                break;
            default:
                newtheme = !isPlayerManual ? R.style.Theme_ZenroTec_Material_Dark_Player : R.style.Theme_ZenroTec_Material_Light_Player_Video;
                break;
        }

        act.setTheme(newtheme);
        // The color attribute is read only after setTheme and then applied to the system bars.
        int primaryDarkColor = AppSettings.getInstanceWithContext(act).getColor2(de.zenrotec.tvh.player.R.attr.colorPrimaryDarkCustom);
        AppSettings.getInstanceWithContext(act).setSystemBarColors(primaryDarkColor, act);
    }
}
