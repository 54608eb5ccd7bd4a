/*
 * Configuration screen for a button-grid app widget. The user picks a bouquet and a button count,
 * and the save handler stores both in shared preferences under keys that include the widget id.
 * Only premium users can save; anyone else gets a dialog, and nothing is stored. After storing, it
 * broadcasts a configuration-changed action to StreamButtonsWidgetFullProviderPlayer, pushes an
 * empty layout that matches the count, and returns RESULT_OK with the widget id.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.billing.ProfilePreferences;
import app.billing.AdManager;
import app.spinner.BouquetSpinnerAdapter;

public class StreamButtonsWidgetConfigurePlayer extends Activity 
{
	public BouquetSpinnerAdapter bouquetAdapter;
	public Spinner bouquetSpinner;
	public Spinner countSpinner;
	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public final static int defaultValue = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ProfilePreferences.initialize(getBaseContext());

		setTitle(getResources().getString(R.string.widget_configure_stream_title));

		// Marked canceled up front, so leaving before saving reports the widget as not configured
		// to the host.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_stream_buttons_configure);

		bouquetSpinner = (Spinner) findViewById(R.id.spinnerBouquetSelection);
		countSpinner = (Spinner) findViewById(R.id.spinnerPiconCount);

		bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
		bouquetSpinner.setAdapter(bouquetAdapter);

		findViewById(R.id.buttonSave).setOnClickListener(saveClickListener);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a valid id in the launching intent there is no widget to configure, so the
		// activity closes.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
		{
			finish();
		}

		// Preselects the entry at index 2 of the count list; which count that is depends on the
		// spinner's entries.
		countSpinner.setSelection(2);

	}

	/**
	 * Save button listener.
	 */
	public View.OnClickListener saveClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Context context = StreamButtonsWidgetConfigurePlayer.this;

			// The premium check comes before anything is read or written, so a non-premium tap
			// leaves the preferences untouched and the screen open.
			if (!AdManager.getInstance().isPremium())
			{
				AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
				builder1.setTitle(R.string.only_premium_title);
				builder1.setMessage(R.string.only_premium_widget);
				builder1.setPositiveButton(R.string.ok, null);
				AlertDialog alert = builder1.create();
				try 
				{
					alert.show();
				} catch (Exception e) 
				{
					AppSettings.logError("Exception", e);
				}
				return;
			}

			// Stored under the prefix plus the widget id, for example "stream_btn_bq17", in the
			// same preferences file and with the same keys that the provider's onUpdate reads.
			String bouquetRef = bouquetAdapter.getItem(bouquetSpinner.getSelectedItemPosition());
			// Kept as the spinner's text; the provider converts it back with Integer.valueOf.
			String count = (String)countSpinner.getSelectedItem();

			SharedPreferences sharedPref = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPref.edit();		
			edit.putString("stream_btn_bq" + widgetId, bouquetRef);
			edit.putString("stream_btn_count" + widgetId, count);
			edit.commit();

			Intent iL = new Intent(context, StreamButtonsWidgetFullProviderPlayer.class);
			// This action string must match the one that the provider's onReceive compares
			// against, or no redraw happens.
			iL.setAction("de.zenrotec.dreamepg.widget.streambuttons.CONFIGURATION_CHANGED");
			iL.putExtra("id", widgetId);
			context.sendBroadcast(iL);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Count "12" maps to layout_4, "9" to layout_3, "6" to layout_2 and "3" to layout_1;
			// any other value keeps layout_5. The provider uses the same mapping.
			int layoutId = R.layout.widget_zap_layout_5;

			if ("12".equals(countSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_4;
			else if ("9".equals(countSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_3;
			else if ("6".equals(countSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_2;
			else if ("3".equals(countSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_1;

			// Only the bare layout is pushed here; the provider's onUpdate fills in button images
			// and click intents.
			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

			appWidgetManager.updateAppWidget(widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The result carries the widget id, and the activity finishes right after.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
}
