/*
 * Configuration screen for a single-stream app widget. The user picks a service, and for premium
 * users the save handler stores its reference per widget id in shared preferences; an empty or
 * missing selection is stored as "CURRENT". It then broadcasts a configuration-changed action to
 * StreamWidgetProviderPlayer, pushes the bare stream layout to the widget, and finishes with
 * RESULT_OK and the widget id. Non-premium users get a dialog, and nothing is saved.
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
import app.spinner.ServiceSpinnerAdapter;

public class StreamWidgetConfigurePlayer extends Activity 
{
	public ServiceSpinnerAdapter streamAdapter;
	public Spinner streamSpinner;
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
		setContentView(R.layout.widget_stream_configure);

		streamSpinner = (Spinner) findViewById(R.id.spinnerStreamSelection);
		streamAdapter = new ServiceSpinnerAdapter(null, this, this, android.R.layout.simple_spinner_item, null, true, false, false);
		streamSpinner.setAdapter(streamAdapter);

		findViewById(R.id.buttonSave).setOnClickListener(saveClickListener);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// An intent without a valid widget id leaves nothing to configure, so the activity closes
		// at once.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
		{
			finish();
		}

	}

	/**
	 * Save button listener.
	 */
	public View.OnClickListener saveClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Context context = StreamWidgetConfigurePlayer.this;

			// Checked before the selection is read, so a non-premium tap writes nothing and keeps
			// the screen open.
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

			// The service reference is looked up by the spinner's selected position through the
			// adapter.
			String serviceRef = streamAdapter.getServiceId(streamSpinner.getSelectedItemPosition());

			// The key is the prefix plus the widget id, for example "stream_svc17", so each placed
			// widget keeps its own service.
			SharedPreferences sharedPref = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamWidgetProviderPlayer", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPref.edit();		
			// Null and empty references are both stored as "CURRENT", so a value is always written
			// for this widget.
			if (serviceRef == null || serviceRef.length() == 0) 
				serviceRef = "CURRENT";
			edit.putString("stream_svc" + widgetId, serviceRef);
			edit.commit();

			Intent iL = new Intent(context, StreamWidgetProviderPlayer.class);
			// This action uses "widget.stream" rather than the "widget.streambuttons" that the
			// button widget uses, so each broadcast goes to its own provider.
			iL.setAction("de.zenrotec.dreamepg.widget.stream.CONFIGURATION_CHANGED");
			iL.putExtra("id", widgetId);
			context.sendBroadcast(iL);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int layoutId = R.layout.widget_stream_layout;

			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

			// Only the empty stream layout is set here; nothing in this handler fills in its
			// views.
			appWidgetManager.updateAppWidget(widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The result returns the same widget id that the intent supplied, and the activity
			// finishes right after.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
}
