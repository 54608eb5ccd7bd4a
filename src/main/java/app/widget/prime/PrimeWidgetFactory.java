/*
 * Supplies the rows of a home-screen collection widget that lists prime-time EPG events for one
 * bouquet. The service creates one factory per widget intent. onCreate and onDataSetChanged run
 * loadEvents, which reads the bouquet and logo choice stored for this widget by PrimeWidgetPrefs,
 * queries the database for events at the prime-time moment and fills items. getCount and getViewAt
 * then turn items into RemoteViews. Each row carries a fill-in intent with the event's service
 * reference and start, so a tap reaches the provider's click template. The items list, itemCount
 * and placeholder flag are shared state across these calls.
 */
package app.widget.prime;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.database.DatabaseHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.DateUtils;

public class PrimeWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Events shown in the widget, appended by loadEvents and cleared on each data change and on
     * destroy.
     */
    public List<EventItem> items = new ArrayList<EventItem>();

    public Context context;
    /**
     * Host widget id from the intent, used as the key for the per-widget preferences; stays
     * INVALID_APPWIDGET_ID if the intent lacks the extra.
     */
    public int widgetId;
    /**
     * Set by getCount when no events were loaded so that a single no-EPG row is shown; reset in
     * onDataSetChanged before reloading.
     */
    public boolean placeholder = false;
    /**
     * Global logo setting from the profile preferences; a logo bitmap is drawn only when this and
     * the widget's own picon choice are both true.
     */
    public boolean usePicons;

    /**
     * Instantiate the factory for the widget given in the intent
     */
    public PrimeWidgetFactory(Context ctxt, Intent intent) {
        context = ctxt;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        AppSettings.getInstanceWithContext(context);
        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        // Defaults to true when the profile has no value for the key.
        boolean showHdOnly = prefs.getPrefs().getBoolean(prefs.resolveKey("check_usepicons"), true);
        usePicons = showHdOnly;

        loadEvents();
    }

    /**
     * Returns null for null or empty input instead of parsing; any other string must match the
     * database date-time pattern or a ParseException is thrown, which makes loadEvents skip that
     * row.
     */
    public Date parseDate(String dateString) throws ParseException {
        Date date = null;

        if (dateString != null && dateString.length() > 0) {
            date = DateUtils.parseDate(dateString, DatabaseHelper.getDateTimeFormat().getPattern());
        }

        return date;
    }

    public final void loadEvents() {
        // Events are fetched for the configured prime-time moment, not for the current time.
        Date now = AppSettings.getInstanceWithContext(context).getPrimeTimeCalendar().getTime();

        // Null until the widget has been configured; then nothing is loaded and itemCount keeps
        // its previous value.
        String bouquetName = (String) PrimeWidgetPrefs.loadPref(context, widgetId, "bq");
        // loadPref returns a Boolean for "picon" with a default of true, so this cast and unboxing
        // never meet null.
        boolean showPicons = (Boolean) PrimeWidgetPrefs.loadPref(context, widgetId, "picon");

        if (bouquetName != null && bouquetName.length() > 0) {
            Cursor epgCursor = AppSettings.getInstanceWithContext(context).database.getCursorEPGOverview2(now,
                    AppSettings.getInstanceWithContext(context).findBouquetByName(bouquetName));
            int events = 0;

            if (epgCursor != null) {
                int titleColumn = epgCursor.getColumnIndex("title");
                int descriptionColumn = epgCursor.getColumnIndex("description");
                int descriptionExtendedColumn = epgCursor.getColumnIndex("description_extended");
                int serviceRefColumn = epgCursor.getColumnIndex("serviceref");
                int startColumn = epgCursor.getColumnIndex("start");
                int endColumn = epgCursor.getColumnIndex("end");
                int durationColumn = epgCursor.getColumnIndex("duration");
                int serviceNameColumn = epgCursor.getColumnIndex("servicename");
                int eventIdColumn = epgCursor.getColumnIndex("_id");

                epgCursor.moveToFirst();

                while (!epgCursor.isAfterLast()) {
                    Date start, end;
                    String title = epgCursor.getString(titleColumn);
                    String description = AppSettings.combineAndTruncate(epgCursor.getString(descriptionColumn), epgCursor.getString(descriptionExtendedColumn),
                            0, false);
                    String serviceRef = epgCursor.getString(serviceRefColumn);
                    String serviceName = epgCursor.getString(serviceNameColumn);
                    int eventid = epgCursor.getInt(eventIdColumn);

                    try {
                        start = parseDate(epgCursor.getString(startColumn));
                        end = parseDate(epgCursor.getString(endColumn));

                        String eventDate = "";

                        // If the time format gives "20:15" and "21:45" and the duration column
                        // holds 90, this builds "20:15 - 21:45 <oclock> (90 <minutes_short>)"; the
                        // text stays empty if either time is missing.
                        if (start != null && end != null) {
                            eventDate = DatabaseHelper.getTimeFormat().format(start) + " - " + DatabaseHelper.getTimeFormat().format(end) + " "
                                    + context.getString(R.string.oclock) + " (" + epgCursor.getString(durationColumn) + " "
                                    + context.getString(R.string.minutes_short) + ")";
                        }

                        // With logos off, neither logo view is shown in the row, so the service
                        // name is put in front of the time text instead.
                        if (!showPicons) {
                            eventDate = serviceName + " " + eventDate;
                        }

                        boolean dummyFound = false;

                        // A title of five asterisks marks a placeholder entry; it gets the no-EPG
                        // text and, through dummyFound, is kept out of items.
                        if ("*****".equals(title)) {
                            dummyFound = true;

                            title = context.getResources().getText(R.string.no_epg_data_dummy).toString();
                            description = "";
                        }

                        // Rows are skipped when the service ref is null or starts with either
                        // prefix, as are rows with an empty title or no parsed start.
                        if (serviceRef != null && !serviceRef.startsWith("1:64:")
                                && !serviceRef.startsWith("1:832:")) {
                            if (!dummyFound) {
                                if (title != null && title.length() > 0) {
                                    if (start != null) {
                                        // The start is also kept in ISO form so the click intent
                                        // can carry it as a string.
                                        items.add(new EventItem(eventid, title, description, serviceRef, eventDate, serviceName, DatabaseHelper
                                                .getIsoDateTimeFormat().format(start)));
                                        events++;
                                    }
                                }
                            }
                        }
                    } catch (ParseException e) {

                    }

                    // Advanced outside the try, so a row whose dates fail to parse is still passed
                    // over instead of being read again.
                    epgCursor.moveToNext();
                }
                epgCursor.close();
            }

            // events counts exactly the rows added, so itemCount equals items.size() after a load.
            itemCount = events;
        }
    }

    /**
     * Row count reported to the host; getCount raises it to 1 for the placeholder row when it is
     * 0.
     */
    public int itemCount = 0;

    @Override
    public int getCount() {
        // With zero events the host still gets one row, which getViewAt renders as the no-EPG
        // message because placeholder is now set.
        if (itemCount == 0) {
            itemCount = 1;
            placeholder = true;
        }

        return itemCount;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        boolean theme = AppSettings.getInstanceWithContext(context).isDarkTheme();

        RemoteViews row = new RemoteViews(context.getPackageName(), theme ? R.layout.widget_prime_item_dark : R.layout.widget_prime_item);

        // Also covers a position past the end of items, for example when itemCount is larger than
        // the list.
        if (placeholder || items.size() - 1 < position) {
            // Handle no channel data available
            row.setTextViewText(R.id.eventNameLabel, context.getResources().getString(R.string.no_epg_data_dummy));
            row.setViewVisibility(R.id.imageButtonLogo, View.GONE);
            row.setViewVisibility(R.id.textViewDescription, View.GONE);
            row.setViewVisibility(R.id.eventDate, View.GONE);
            row.setViewVisibility(R.id.buttonLogo, View.GONE);
        } else {
            row.setTextViewText(R.id.eventNameLabel, items.get(position).title);
            row.setTextViewText(R.id.textViewDescription, items.get(position).description);
            row.setTextViewText(R.id.eventDate, items.get(position).eventDate);

            // Re-reads the widget's picon choice for each row; when it is off, both logo views are
            // hidden.
            if (!(Boolean) PrimeWidgetPrefs.loadPref(context, widgetId, "picon")) {
                row.setViewVisibility(R.id.imageButtonLogo, View.GONE);
                row.setViewVisibility(R.id.buttonLogo, View.GONE);
            } else {
                // Falls back to a text button showing the service name when global logos are off
                // or the database has no logo for the ref.
                if (usePicons && AppSettings.getInstanceWithContext(context).hasPicon(items.get(position).serviceRef)) {
                    row.setBitmap(R.id.imageButtonLogo, "setImageBitmap",
                            AppSettings.getInstanceWithContext(context).database.getPicon(items.get(position).serviceRef, false));
                    row.setViewVisibility(R.id.imageButtonLogo, View.VISIBLE);
                    row.setViewVisibility(R.id.buttonLogo, View.GONE);
                } else {
                    row.setViewVisibility(R.id.imageButtonLogo, View.GONE);
                    row.setViewVisibility(R.id.buttonLogo, View.VISIBLE);
                    row.setTextViewText(R.id.buttonLogo, items.get(position).serviceName);
                }
            }

            Bundle extras = new Bundle();
            // The host merges these extras into the provider's pending-intent template, so a click
            // hands the provider this event's service ref and ISO start.
            extras.putInt("de.zenrotec.dreamepg.widget.EXTRA_ITEM", position);
            extras.putString("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF", items.get(position).serviceRef);
            extras.putString("de.zenrotec.dreamepg.widget.EVENT_START", items.get(position).start);
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);

            // Make it possible to click different areas
            row.setOnClickFillInIntent(R.id.eventNameLabel, fillInIntent);
            row.setOnClickFillInIntent(R.id.imageButtonLogo, fillInIntent);
            row.setOnClickFillInIntent(R.id.eventDate, fillInIntent);
            row.setOnClickFillInIntent(R.id.textViewDescription, fillInIntent);
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public void onDataSetChanged() {
        // Cleared first because loadEvents only appends to items.
        items.clear();
        placeholder = false;
        loadEvents();
    }
}
