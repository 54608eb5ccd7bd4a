package app.widget.prime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrimeWidgetPrefs extends Activity {

    /**
     * Returns a Boolean for "picon" (true when unset), otherwise the stored String or null;
     * callers cast the result to match.
     */
    public static Object loadPref(Context context, int appWidgetId, String sfx) {
        SharedPreferences prefs = context
                .getSharedPreferences(
                        "de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider",
                        Context.MODE_PRIVATE);
        if (sfx.equals("picon")) {
            return prefs.getBoolean("prime_" + sfx + appWidgetId, true);
        } else {
            String idx = prefs.getString("prime_" + sfx + appWidgetId, null);
            if (idx != null) {
                return idx;
            }
        }
        return null;
    }
}
