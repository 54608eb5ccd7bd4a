/*
 * App widget provider that shows up to 15 picon buttons for the services of a stored bouquet, and
 * starts MainActivityPlayer to stream the tapped service. onUpdate reads each widget's bouquet and
 * count from the preferences written by the configure screen. It draws each service as its picon
 * or as rendered text, and attaches a broadcast back to this provider whose action ends in the
 * button index. onReceive turns that suffix back into an index, looks up the bouquet's services
 * again and starts the player with that service's reference. The configuration-changed action
 * redraws all of its widgets.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.data.EpgItem;
import app.database.DatabaseHelper;
import app.billing.ProfilePreferences;
import app.spinner.PiconAdapter;

import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.FastDateFormat;

public class StreamButtonsWidgetFullProviderPlayer extends AppWidgetProvider 
{

	@Override
	public void onDeleted (Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled (Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void onEnabled (Context context)
	{
		super.onEnabled(context);
	}

	@Override
	public void onReceive (Context context, Intent i) 
	{
		try {
		// Sent by the configure screen after saving; it redraws every widget of this provider, not
		// only the id carried in the extra.
		if (i.getAction().equals("de.zenrotec.dreamepg.widget.streambuttons.CONFIGURATION_CHANGED")) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context.getPackageName(), StreamButtonsWidgetFullProviderPlayer.class.getName())));
		}

		EpgItem item = null;
		int serviceNumber = -1;
		String bouquetRef = null;
		// The action suffix is the button index set in onUpdate, so "...TOAST_STREAM_FULL4"
		// selects the fifth service; any other action leaves serviceNumber at -1.
		if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL0"))
		{
			serviceNumber = 0;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL1"))
		{
			serviceNumber = 1;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL2"))
		{
			serviceNumber = 2;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL3"))
		{
			serviceNumber = 3;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL4"))
		{
			serviceNumber = 4;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL5"))
		{
			serviceNumber = 5;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL6"))
		{
			serviceNumber = 6;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL7"))
		{
			serviceNumber = 7;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL8"))
		{
			serviceNumber = 8;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL9"))
		{
			serviceNumber = 9;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL10"))
		{
			serviceNumber = 10;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL11"))
		{
			serviceNumber = 11;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL12"))
		{
			serviceNumber = 12;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL13"))
		{
			serviceNumber = 13;
		}
		else if (i.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL14"))
		{
			serviceNumber = 14;
		}

		if (serviceNumber >= 0) {
			// The bouquet comes from the tapped button's intent, and its service list is fetched
			// again below, so the index is applied to the list as it is at tap time.
			bouquetRef = i.getStringExtra("de.zenrotec.dreamepg.streambuttons.BQ");
			AppSettings.log("Stream bq: " + bouquetRef, false, false, false);
		}
		else
			AppSettings.log("Stream unknown", false, false, false);

		// Runs for every action, including those with no button index, where bouquetRef is still
		// null.
		List<EpgItem> services = AppSettings.getInstanceWithContext(context).findBouquetServices(bouquetRef);

		// The index is checked against the current list size, so a button whose position is beyond
		// a shrunken bouquet starts nothing.
		if (serviceNumber >= 0 && services != null && services.size() > serviceNumber) 
		{
			item = services.get(serviceNumber);

			AppSettings.log("SVC: " + item.description, false, false, false);

			ProfilePreferences prefs = ProfilePreferences.initialize(context);

			Intent it = new Intent(context, MainActivityPlayer.class);
			it.putExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF", item.getServiceRef());
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			FastDateFormat formatter = DatabaseHelper.getDateTimeFormat();
			Date date = new Date();
			String stringDate = formatter.format(date);
			// The current time, formatted with DatabaseHelper's date format, goes in as INTENTID,
			// so launches at different times carry different extras.
			it.putExtra("INTENTID", stringDate);
			it.setAction("de.zenrotec.dreamepg.widget.STREAM_SERVICE");
			context.startActivity(it);
		}

		super.onReceive(context, i);
		} catch (Exception e) {}
	}

	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		int size = appWidgetIds.length;
		for (int in = 0; in < (size); in++) 
		{
			int widgetId = appWidgetIds[in];
			String bouquetRef = null;
			SharedPreferences sharedPref = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", Context.MODE_PRIVATE);
			bouquetRef = sharedPref.getString("stream_btn_bq" + widgetId, null);
			// Falls back to 3 buttons when no count is stored; a stored value is parsed as an int.
			int count = 3;
			if ((sharedPref.getString("stream_btn_count" + appWidgetIds[in], null)) != null)
				count = Integer.valueOf(sharedPref.getString("stream_btn_count" + appWidgetIds[in], null));

			List<EpgItem> services = AppSettings.getInstanceWithContext(context).findBouquetServices(bouquetRef);

			int layoutId = R.layout.widget_zap_layout_5;

			if (count == 12)
				layoutId = R.layout.widget_zap_layout_4;
			else if (count == 9)
				layoutId = R.layout.widget_zap_layout_3;
			else if (count == 6)
				layoutId = R.layout.widget_zap_layout_2;
			else if (count == 3)
				layoutId = R.layout.widget_zap_layout_1;

			// Get the layout for the App Widget and attach an on-click listener
			// to each button
			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

			// When the bouquet lookup returns null, no views are pushed for this widget in this
			// pass.
			if (services != null) 
			{
				int serviceCount = 0;
				for (EpgItem service : services) 
				{
					// Stops at the configured count even if the bouquet has more services, for
					// example 6 buttons for a 40-service bouquet.
					if (serviceCount >= count)
						break;

					int viewButtonId = getPiconButtonId(serviceCount);
					int id = appWidgetIds[in];
					Intent intent = new Intent(context, StreamButtonsWidgetFullProviderPlayer.class);
					// Each button's action ends in its index (0 to count-1), which onReceive
					// decodes back into the service position.
					intent.setAction("de.zenrotec.dreamepg.TOAST_STREAM_FULL" + serviceCount);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
					intent.putExtra("de.zenrotec.dreamepg.streambuttons.BQ", bouquetRef);
					// Every button shares the widget id as request code, but the actions differ,
					// so each index gets its own PendingIntent.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);
					views.setOnClickPendingIntent(viewButtonId, pendingIntent);

					// Pushed once per button, before that button's image is set; the update after
					// the loop sends the views with every button filled.
					appWidgetManager.updateAppWidget(appWidgetIds[in], views);

					Bitmap bitmap = AppSettings.getInstanceWithContext(context).database.getPicon(service.getServiceRef(), false);

					ProfilePreferences prefs = ProfilePreferences.initialize(context);

					// Uses the picon when the check_usepicons preference (default true) is on and
					// a bitmap exists; otherwise the service description is drawn in white in the
					// bundled OpenSans font.
					if (prefs.getPrefs().getBoolean(prefs.resolveKey("check_usepicons"), true) && bitmap != null) 
					{
						views.setBitmap(viewButtonId, "setImageBitmap", bitmap);
					}
					else
					{
						// Create the text face
						Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
						// Create the text bitmap
						Bitmap b2 = PiconAdapter.drawText(null, service.description, context.getResources().getColor(android.R.color.white), tf,
								220, 138, 30, 0.8F, 1.0F, false);
						views.setBitmap(viewButtonId, "setImageBitmap", b2);
					}

					serviceCount++;
				}

				// Hides every button from the first unused index through index 14; with 9 services
				// on a 12-button layout, indices 9 to 14 are hidden.
				for (int i = serviceCount; i < 15; i++)
				{
					views.setViewVisibility(getPiconButtonId(i), View.GONE);
				}


				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.updateAppWidget(appWidgetIds[in], views);
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Maps indices 0 to 14 onto imageButtonPicon1 to imageButtonPicon15; any other number returns
	 * 0.
	 */
	public final int getPiconButtonId(int number)
	{
		if (number == 0) 
		{
			return R.id.imageButtonPicon1;
		} 
		else if (number == 1) 
		{
			return R.id.imageButtonPicon2;
		} 
		else if (number == 2) 
		{
			return R.id.imageButtonPicon3;
		} 
		else if (number == 3) 
		{
			return R.id.imageButtonPicon4;
		} 
		else if (number == 4) 
		{
			return R.id.imageButtonPicon5;
		} 
		else if (number == 5) 
		{
			return R.id.imageButtonPicon6;
		} 
		else if (number == 6)
		{
			return R.id.imageButtonPicon7;
		} 
		else if (number == 7) 
		{
			return R.id.imageButtonPicon8;
		} 
		else if (number == 8) 
		{
			return R.id.imageButtonPicon9;
		} 
		else if (number == 9) 
		{
			return R.id.imageButtonPicon10;
		}
		else if (number == 10) 
		{
			return R.id.imageButtonPicon11;
		}
		else if (number == 11) 
		{
			return R.id.imageButtonPicon12;
		}
		else if (number == 12) 
		{
			return R.id.imageButtonPicon13;
		}
		else if (number == 13) 
		{
			return R.id.imageButtonPicon14;
		}
		else if (number == 14) 
		{
			return R.id.imageButtonPicon15;
		}
		return 0;
	}
}
