package app.widget.prime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import de.zenrotec.tvh.player.R;

import de.zenrotec.dreamepg.MainActivityPlayer;
import app.enigma2.AppSettings;
import app.database.DatabaseHelper;

import java.util.Date;
import org.apache.commons.lang3.time.FastDateFormat;

public class PrimeWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // An intent without an action throws here; the catch drops it, so super.onReceive is
            // skipped too.
            if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION")) {

            	// Get the event's service reference and start time from the extra data
            	String serviceRef = intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
            	String eventStart = intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_START");

                // FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver context has no
                // task to start an activity in.
                Intent intent2 = new Intent(context, MainActivityPlayer.class);
                intent2.putExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF", serviceRef);
                intent2.putExtra("de.zenrotec.dreamepg.widget.EVENT_START", eventStart);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		FastDateFormat dateTimeFormatIso = DatabaseHelper.getDateTimeFormat();
        		Date date = new Date();
        		// Each launch carries the current time, formatted with the app's date-time format,
        		// as INTENTID.
        		intent2.putExtra("INTENTID", dateTimeFormatIso.format(date));
                intent2.setAction("de.zenrotec.dreamepg.widget.EVENT_ID");
                context.startActivity(intent2);
            } else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.prime.CONFIGURATION_CHANGED")) {
                // Rebuilds every instance of this widget, for example after a theme change.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidgetComponentName =
                        new ComponentName(context.getPackageName(), PrimeWidgetProvider.class.getName());

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS")) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidgetComponentName =
                        new ComponentName(context.getPackageName(), PrimeWidgetProvider.class.getName());

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);

                for (int i = 0; i < appWidgetIds.length; i++) {
                    // Makes each bound factory run onDataSetChanged and reload its events before
                    // the views are rebuilt.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.stack_view);
                }

                onUpdate(context, appWidgetManager, appWidgetIds);
            }

            // Passes the standard widget broadcasts on, which is how APPWIDGET_UPDATE reaches
            // onUpdate.
            super.onReceive(context, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Set up the intent that starts the PrimeWidgetService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, PrimeWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent equality ignores extras, so the widget ID is copied into the data URI.
            // Without it, every widget would bind to the same factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // The dark or light layout is chosen on each update, so only a rebuild picks up a
            // theme change.
            boolean theme = AppSettings.getInstanceWithContext(context).isDarkTheme();

            // Instantiate the RemoteViews object for the app widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(), theme ? R.layout.widget_prime_layout_dark : R.layout.widget_prime_layout);

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent);

            // The empty view is displayed when the collection has no items.
            // It should be a sibling of the collection view.
            rv.setEmptyView(R.id.stack_view, R.id.empty_view);

            // Here we set up the intent which is broadcast to this provider
            // when an item of the collection is clicked.
            Intent toastIntent = new Intent(context, PrimeWidgetProvider.class);
            // Set the action for the intent.
            // When the user touches a particular view, it has the effect of
            // broadcasting TOAST_ACTION.
            toastIntent.setAction("de.zenrotec.dreamepg.TOAST_ACTION");
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            toastIntent.setData(Uri.parse(toastIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The data URI carries the widget ID, so each widget gets its own PendingIntent.
            // Per-row data comes from the fill-in intents.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Clicks merge this template with the fill-in extras set in
            // PrimeWidgetFactory.getViewAt.
            rv.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
