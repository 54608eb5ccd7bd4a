/*
 * Lets the user pick a bouquet and a logo option for a newly placed prime-time widget. For premium
 * users it saves them and tells the provider to rebuild. onCreate builds the form and reads the
 * widget id from the launch intent. The save listener writes the preferences, broadcasts
 * CONFIGURATION_CHANGED and returns RESULT_OK with the id, while loadPref is the static reader the
 * factory uses.
 */
package app.widget.prime;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import de.zenrotec.tvh.player.R;

import app.billing.AdManager;
import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.spinner.BouquetSpinnerAdapter;

/**
 * Configuration screen of the prime-time widget. It stores the bouquet name ("prime_bq") and
 * the logo choice ("prime_picon") per widget id, which PrimeWidgetFactory reads through loadPref.
 */
public class PrimeWidgetPrefs extends Activity {
    public BouquetSpinnerAdapter bouquetAdapter;
    public Spinner bouquetSpinner;
    public CheckBox piconCheckBox;
    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no id, which makes onCreate
     * finish.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfilePreferences.initialize(getBaseContext());

        setTitle(getResources().getString(R.string.widget_configure_prime_title));

        // Set before anything else so that leaving without saving reports cancel, and the host
        // then drops the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_prime_configure);

        bouquetSpinner = (Spinner) findViewById(R.id.spinnerBouquetSelection);
        piconCheckBox = (CheckBox) findViewById(R.id.checkBoxPicon);

        bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
        bouquetSpinner.setAdapter(bouquetAdapter);

        findViewById(R.id.buttonSave).setOnClickListener(saveClickListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id there is nothing to configure; finish ends the screen with the cancel
        // result set above.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Save button listener. Like the stream widgets, only premium users may save.
     */
    public View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = PrimeWidgetPrefs.this;

            // Non-premium users only see a dialog: nothing is written and the result stays
            // cancelled.
            if (!AdManager.getInstance().isPremium()) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle(R.string.only_premium_title);
                builder1.setMessage(R.string.only_premium_widget);
                builder1.setPositiveButton(R.string.ok, null);
                try {
                    // Any exception from showing the dialog is logged and swallowed so the click
                    // handler does not crash.
                    builder1.create().show();
                } catch (Exception e) {
                    AppSettings.logError("Exception", e);
                }
                return;
            }

            SharedPreferences.Editor edit = context.getSharedPreferences(
                    "de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider", Context.MODE_PRIVATE).edit();
            // Keys append the widget id to the prefix, so widget 42 gets "prime_bq42", the same
            // key loadPref builds from "prime_" plus suffix plus id.
            edit.putString("prime_bq" + widgetId, bouquetAdapter.getItem(bouquetSpinner.getSelectedItemPosition()));
            edit.putBoolean("prime_picon" + widgetId, piconCheckBox.isChecked());
            // commit writes synchronously, so the values are stored before the broadcast leads the
            // factory to read them.
            edit.commit();

            // The provider rebuilds its widgets, which binds this one to its factory.
            Intent iL = new Intent(context, PrimeWidgetProvider.class);
            iL.setAction("de.zenrotec.dreamepg.widget.prime.CONFIGURATION_CHANGED");
            context.sendBroadcast(iL);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    public static Object loadPref(Context context, int appWidgetId, String sfx) {
        SharedPreferences prefs = context
                .getSharedPreferences(
                        "de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider",
                        Context.MODE_PRIVATE);
        // Only "picon" is read as a boolean, defaulting to true. Any other suffix is read as a
        // string, and null is returned when it is absent, so callers cast according to the suffix.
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
