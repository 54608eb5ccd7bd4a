/*
 * Implements a home-screen widget that shows one chosen stream service and opens the player
 * activity for it when tapped. onUpdate reads each widget's service reference from shared
 * preferences, fills a RemoteViews with a picon, labels or a fallback logo, and wires its
 * clickable views to a broadcast back to this provider. onReceive turns that click broadcast into
 * an activity start carrying the service reference. A CONFIGURATION_CHANGED broadcast re-runs
 * onUpdate for every placed instance of this provider.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.data.EpgItem;
import app.database.DatabaseHelper;
import app.billing.ProfilePreferences;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.Date;

public class StreamWidgetProviderPlayer extends AppWidgetProvider {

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
            // A broadcast with no action throws here, and the empty catch below swallows it, so
            // super.onReceive is skipped as well.
            if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION")) {
                String serviceRef = intent.getStringExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF");
                Intent i = new Intent(context, MainActivityPlayer.class);
                i.putExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF", serviceRef);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FastDateFormat dateTimeFormat = DatabaseHelper.getDateTimeFormat();
                Date date = new Date();
                // The launch intent carries the current time, formatted with the database's
                // date-time pattern, under "INTENTID".
                i.putExtra("INTENTID", dateTimeFormat.format(date));
                i.setAction("de.zenrotec.dreamepg.widget.STREAM_SERVICE");
                context.startActivity(i);
            } else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.stream.CONFIGURATION_CHANGED")) {
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                final ComponentName cn = new ComponentName(context, StreamWidgetProviderPlayer.class);
                // getAppWidgetIds for this provider's component returns every instance on the home
                // screen, so all of them are rebuilt at once.
                onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(cn));
            }
            // The base class turns the standard widget broadcasts (update, delete, enable,
            // disable) into the matching callbacks, so custom actions must not return before this
            // line.
            super.onReceive(context, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int itemId = 0; itemId < appWidgetIds.length; itemId++) {
            int appWidgetId = appWidgetIds[itemId];
            // The key is per widget, for example widget 17 reads "stream_svc17"; mode 0 is
            // private.
            String serviceRef = context.getSharedPreferences(
                    "de.zenrotec.dreamepg.widget.stream.StreamWidgetProviderPlayer", 0)
                    .getString("stream_svc" + appWidgetId, null);
            /* Don't show anything, if the preferences does not exist (yet) */
            if (serviceRef != null) {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget_stream_layout);
                // For "CURRENT" no label or image is set, so the layout's defaults show; only the
                // click handlers below are attached, and the literal "CURRENT" is passed on as the
                // service reference.
                if (!serviceRef.equals("CURRENT")) {
                    // The lookup result is null-checked below; when it is null, the second label
                    // keeps its layout text.
                    EpgItem serviceCurrent = AppSettings.getInstanceWithContext(context)
                            .findServiceInBouquet(null,
                                    serviceRef);
                    android.graphics.Bitmap bmp = AppSettings.getInstanceWithContext(context)
                            .database.getPicon(serviceRef, false);
                    ProfilePreferences prefs = ProfilePreferences.initialize(context);
                    String s2 = prefs.resolveKey("check_usepicons");
                    // Three outcomes: a picon when the preference is on (default true) and a
                    // bitmap exists; with no picon but a known service, both images are hidden and
                    // only text shows; otherwise the generic logo button is shown.
                    if (prefs.getPrefs().getBoolean(s2, true) && bmp != null) {
                        views.setBitmap(R.id.imageButtonStreamIcon, "setImageBitmap", bmp);
                        views.setTextViewText(R.id.streamLabel, context
                                .getString(R.string.widget_stream_stream));
                        if (serviceCurrent != null) {
                            views.setTextViewText(R.id.streamLabel2, serviceCurrent.description);
                        }
                        views.setViewVisibility(R.id.imageButtonStreamIcon, View.VISIBLE);
                        views.setViewVisibility(R.id.buttonLogo, View.GONE);
                    } else {
                        views.setTextViewText(R.id.streamLabel,
                                context.getString(R.string.widget_stream_stream));
                        if (serviceCurrent != null) {
                            views.setTextViewText(R.id.streamLabel2, serviceCurrent.description);
                            views.setViewVisibility(R.id.buttonLogo, View.GONE);
                            views.setViewVisibility(R.id.imageButtonStreamIcon, View.GONE);
                        } else {
                            views.setViewVisibility(R.id.buttonLogo, View.VISIBLE);
                            views.setViewVisibility(R.id.imageButtonStreamIcon, View.GONE);
                        }
                    }
                }
                Intent intentCur = new Intent(context, StreamWidgetProviderPlayer.class);
                intentCur.setAction("de.zenrotec.dreamepg.TOAST_ACTION");
                intentCur.putExtra("appWidgetId", appWidgetIds[itemId]);
                intentCur.putExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF", serviceRef);
                // Using the widget id as the request code keeps one PendingIntent per widget;
                // intents that differ only in extras would otherwise share a single PendingIntent.
                PendingIntent pendingIntentCur = PendingIntent.getBroadcast(
                        context, appWidgetIds[itemId], intentCur, 0);
                // The whole widget, the picon and the logo all send the same broadcast, so a tap
                // on any visible part starts the stream.
                views.setOnClickPendingIntent(R.id.streamWidget, pendingIntentCur);
                views.setOnClickPendingIntent(R.id.imageButtonStreamIcon, pendingIntentCur);
                views.setOnClickPendingIntent(R.id.buttonLogo, pendingIntentCur);
                appWidgetManager.updateAppWidget(appWidgetIds[itemId], views);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
