/*
 * Shows a preview list of the upcoming EPG events that an autotimer's search criteria would match.
 * queryCursor turns a SearchCriteria into a SQL WHERE clause, a GROUP BY and an ordering over the
 * events table. PreviewLoader runs that query off the UI thread, publishes the match count, and
 * then hands the cursor to the adapter on the UI thread. The loader also restores the saved scroll
 * position and fills the empty view. The constructor and scrollTo each start a fresh loader. For
 * each row, createItemInfo caches the views and column indexes in an EventHolder, and bindView
 * fills the title, time span, picon, timer icon and description from it.
 */
package app.autotimer.edit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgCursorAdapter;
import app.epg.search.EventHolder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;

public class AutoTimerPreviewAdapter extends EpgCursorAdapter {

    /**
     * The criteria are read again on every query, so a loader run picks up the current field
     * values; a null filter yields an empty result.
     */
    public final SearchCriteria filter;
    /**
     * Read once from the profile preferences when the adapter is built, defaulting to false, and
     * passed to bindPicon for every row.
     */
    public final boolean showChannelName;
    public final boolean showChannelNumber;
    /**
     * Optional; it receives a "nothing found" text only after a loader run returns no rows.
     */
    public final TextView emptyView;

    /**
     * The query string is stored as the key under which the list's scroll position is saved in
     * scrollTo and looked up again in PreviewLoader.onPostExecute.
     */
    public AutoTimerPreviewAdapter(Context context, int resource, Cursor cursor, String[] from, int[] to, int flags, Activity activity, DreamFragment listener, ListView listView, SearchCriteria filter, TextView emptyView, String query, BaseEpgPagerAdapter pagerAdapter, int position) {

        // A null cursor is passed up, so the list stays empty until the PreviewLoader started at
        // the end of this constructor delivers its result.
        super(context, resource, null, from, to, flags, activity, listener, listView, null, position);

        this.query = query;
        this.filter = filter;
        this.emptyView = emptyView;

        ProfilePreferences.initialize(context).getIntPref("picon_size", 0);

        // resolveKey maps the base key to the key used for the current profile before the boolean
        // is read.
        String prefName = ProfilePreferences.initialize(context).resolveKey("show_channel_name");
        showChannelName = ProfilePreferences.initialize(context).getPrefs().getBoolean(prefName, false);

        prefName = ProfilePreferences.initialize(context).resolveKey("show_channel_number");
        showChannelNumber = ProfilePreferences.initialize(context).getPrefs().getBoolean(prefName, false);

        // start initial query
        new PreviewLoader(this, this.context).execute();
    }

    /**
     * Called on the loader's background thread. Every optional clause begins with " AND ", so the
     * match-mode clause must come first to give the WHERE text a valid start. Rows come back
     * ordered by title and then start time.
     */
    @Override
    public Cursor queryCursor() {
        DatabaseHelper database = AppSettings.getInstanceWithContext(context).database;
        SearchCriteria filter = this.filter;
        StringBuilder builder = new StringBuilder();
        Cursor cursor;
        if (filter == null) {
            // nothing to search for, return an empty result
            cursor = database.database.query("events", null, "1 == 2", null, null, null, null);
        } else {
            String match = DatabaseHelper.escapeSql(filter.getGenre());
            // The parentheses keep the OR from swallowing the AND clauses appended later. This
            // mode matches either description column and, unlike the title modes, adds no end-time
            // condition.
            if (filter.matchMode != null && filter.matchMode.equals("description")) {
                builder.append("(");
                builder.append("description");
                builder.append(" LIKE \"%");
                builder.append(DatabaseHelper.escapeSql(match));
                builder.append("%\" OR ");
                builder.append("description_extended");
                builder.append(" LIKE \"%");
                builder.append(DatabaseHelper.escapeSql(match));
                builder.append("%\") ");
            } else if (filter.matchMode == null || filter.matchMode.length() == 0 || filter.matchMode.equals("partial")) {
                builder.append("title");
                if ("sensitive".equals(filter.caseMode)) {
                    builder.append(" COLLATE BINARY ");
                }
                builder.append(" LIKE \"%");
                builder.append(DatabaseHelper.escapeSql(match));
                builder.append("%\" AND ");
                builder.append("end");
                builder.append(" >= \"");
                // The current time is formatted with the same date-time format as the stored
                // values, because the comparison is a string comparison that only holds if that
                // format sorts chronologically.
                builder.append(DatabaseHelper.getDateTimeFormat().format(new Date()));
                builder.append("\"");
            } else {
                builder.append("title");
                if ("sensitive".equals(filter.caseMode)) {
                    builder.append(" COLLATE BINARY ");
                }
                builder.append(" = \"");
                builder.append(DatabaseHelper.escapeSql(match));
                builder.append("\" AND ");
                builder.append("end");
                builder.append(" >= \"");
                builder.append(DatabaseHelper.getDateTimeFormat().format(new Date()));
                builder.append("\"");
            }

            // The window bounds come from getDescription2 (from) and getCategory (to). Parsing and
            // re-formatting puts both into the same time pattern so they compare correctly as
            // strings. If either parse fails, the error is logged before anything is appended, so
            // the query runs without a time-of-day limit.
            if (filter.hasDescription()) {
                try {
                    String timeFrom = DatabaseHelper.getTimeFormat().format(DateUtils.parseDate(filter.getDescription2(), DatabaseHelper.getTimeFormat().getPattern()));
                    String timeTo = DatabaseHelper.getTimeFormat().format(DateUtils.parseDate(filter.getCategory(), DatabaseHelper.getTimeFormat().getPattern()));
                    // For a window from 20:15 to 23:00, from sorts before to, so start times
                    // between those values inclusive are kept. For 22:00 to 02:00, the else branch
                    // drops starts strictly between 02:00 and 22:00, keeping late evening and
                    // early morning. Equal bounds also take the else branch, where the NOT clause
                    // is always true and nothing is filtered.
                    if (timeFrom.compareTo(timeTo) < 0) {
                        builder.append(" AND TIME(");
                        builder.append("start");
                        builder.append(") >= \"");
                        builder.append(timeFrom);
                        builder.append("\" AND TIME(");
                        builder.append("start");
                        builder.append(") <= \"");
                        builder.append(timeTo);
                        builder.append("\"");
                    } else {
                        // the time window wraps past midnight
                        builder.append(" AND NOT (TIME(");
                        builder.append("start");
                        builder.append(") > \"");
                        builder.append(timeTo);
                        builder.append("\" AND TIME(");
                        builder.append("start");
                        builder.append(") < \"");
                        builder.append(timeFrom);
                        builder.append("\")");
                    }
                } catch (Exception e) {
                    AppSettings.log("Time formatting problem TIME: " + e.getMessage() + "Values: " + filter.getDescription2() + " / " + filter.getCategory(), false, false, false);
                }
            }

            // Both dates are formatted before anything is appended, so a formatting failure logs
            // and leaves no half-built clause. The upper bound is optional, and the lower bound is
            // always added when hasBeginTime is true.
            if (filter.hasBeginTime()) {
                try {
                    String lowerDate = DatabaseHelper.getDateTimeFormat().format(filter.getBeginDate());
                    if (filter.getEndDate() != null) {
                        String upperDate = DatabaseHelper.getDateTimeFormat().format(filter.getEndDate());
                        builder.append(" AND ");
                        builder.append("start");
                        builder.append(" <= \"");
                        builder.append(upperDate);
                        builder.append("\"");
                    }
                    builder.append(" AND ");
                    builder.append("start");
                    builder.append(" >= \"");
                    builder.append(lowerDate);
                    builder.append("\"");
                } catch (Exception e) {
                    AppSettings.log("Time formatting problem DATE: " + e.getMessage() + "Values: " + filter.getBeginDate() + " / " + filter.getEndDate(), false, false, false);
                }
            }

            // Zero or a negative value means no limit; otherwise the number is appended unquoted
            // as a maximum duration.
            if (filter.durationMinutes > 0) {
                builder.append(" AND ");
                builder.append("duration");
                builder.append(" <= ");
                builder.append(filter.durationMinutes);
            }

            // Restricts results to the listed service references, joined into an SQL list by
            // joinServiceRefs.
            if (filter.getChannelIds().size() > 0) {
                builder.append(" AND ");
                builder.append("serviceref");
                builder.append(" IN (");
                builder.append(database.joinServiceRefs(filter.getChannelIds()));
                builder.append(")");
            }

            // Each entry returned by getWeekdays is resolved as a bouquet name. Names with no
            // matching bouquet are skipped, and if none resolve, no bouquet clause is added, so
            // nothing is filtered by bouquet.
            if (filter.getWeekdays().size() > 0) {
                ArrayList<String> bouquetRefs = new ArrayList<>();
                for (String bouquetName : filter.getWeekdays()) {
                    ServiceList bouquet = AppSettings.getInstanceWithContext(database.context).findBouquetByName(bouquetName);
                    if (bouquet != null) {
                        bouquetRefs.add(bouquet.groupName);
                    }
                }
                if (bouquetRefs.size() > 0) {
                    builder.append(" AND ");
                    builder.append("bouquet");
                    builder.append(" IN (");
                    builder.append(database.joinServiceRefs(bouquetRefs));
                    builder.append(")");
                }
            }

            // Key codes 0, 1 and 2 add positive LIKE terms on title, extended description and
            // description, joined with AND. Code 3 entries are held back and appended afterwards
            // as an OR group. For example, a title entry "News" plus one code 3 entry gives " AND
            // (title LIKE "%News%" AND (expr) )".
            if (filter.getExcludeFilters().size() > 0) {
                builder.append(" AND (");
                // type 3 entries are expressions, collected and joined with OR
                ArrayList<SearchFilter> expressionFilters = new ArrayList<>();
                int count = 0;
                for (SearchFilter entry : filter.getExcludeFilters()) {
                    if (count > 0 && entry.getKeyCode() != 3) {
                        builder.append(" AND ");
                    }
                    if (entry.getKeyCode() == 0) {
                        builder.append("title");
                        builder.append(" LIKE \"%");
                        builder.append(DatabaseHelper.escapeSql(entry.getValue()));
                        builder.append("%\"");
                    } else if (entry.getKeyCode() == 1) {
                        builder.append("description_extended");
                        builder.append(" LIKE \"%");
                        builder.append(DatabaseHelper.escapeSql(entry.getValue()));
                        builder.append("%\"");
                    } else if (entry.getKeyCode() == 2) {
                        builder.append("description");
                        builder.append(" LIKE \"%");
                        builder.append(DatabaseHelper.escapeSql(entry.getValue()));
                        builder.append("%\"");
                    } else {
                        if (entry.getKeyCode() == 3) {
                            expressionFilters.add(entry);
                        }
                        // Skipping the count increment means the next plain term gets no leading
                        // AND when nothing has been written yet.
                        continue;
                    }
                    count++;
                }
                // When plain terms exist, the OR group is wrapped in its own parentheses and ANDed
                // on. Otherwise the expressions fill the outer parentheses directly.
                if (expressionFilters.size() > 0) {
                    if (count > 0) {
                        builder.append(" AND (");
                    }
                    int index = 0;
                    for (SearchFilter entry : expressionFilters) {
                        if (index > 0) {
                            builder.append(" OR ");
                        }
                        String expression = database.buildWeekdayFilter(entry.getValue());
                        if (expression != null && expression.trim().length() > 0) {
                            builder.append(expression);
                        } else {
                            // An empty or null expression becomes an always-true term, which makes
                            // the whole OR group true.
                            builder.append("1==1 ");
                        }
                        index++;
                    }
                    if (count > 0) {
                        builder.append(")");
                    }
                }
                // If no term was written, this leaves the text "AND ( )", which is stripped before
                // the query runs.
                builder.append(" )");
            }

            // Every entry is negated: codes 0 to 2 become NOT LIKE on the same three columns, and
            // code 3 becomes NOT followed by the built expression. All terms are joined with AND.
            if (filter.getIncludeFilters().size() > 0) {
                builder.append(" AND (");
                int count = 0;
                for (SearchFilter entry : filter.getIncludeFilters()) {
                    if (count > 0) {
                        builder.append(" AND ");
                    }
                    if (entry.getKeyCode() == 0) {
                        builder.append("title");
                        builder.append(" NOT LIKE \"%");
                        builder.append(DatabaseHelper.escapeSql(entry.getValue()));
                        builder.append("%\"");
                    } else if (entry.getKeyCode() == 1) {
                        builder.append("description_extended");
                        builder.append(" NOT LIKE \"%");
                        builder.append(DatabaseHelper.escapeSql(entry.getValue()));
                        builder.append("%\"");
                    } else if (entry.getKeyCode() == 2) {
                        builder.append("description");
                        builder.append(" NOT LIKE \"%");
                        builder.append(DatabaseHelper.escapeSql(entry.getValue()));
                        builder.append("%\"");
                    } else if (entry.getKeyCode() == 3) {
                        String expression = database.buildWeekdayFilter(entry.getValue());
                        if (expression != null && expression.trim().length() > 0) {
                            builder.append(" NOT ");
                            builder.append(expression + " ");
                        } else {
                            // An empty expression becomes an always-true term, so that entry
                            // filters nothing.
                            builder.append("1==1 ");
                        }
                    }
                    count++;
                }
                builder.append(" )");
            }

            // Added unconditionally, so only events starting after the current local time are
            // listed, on top of any earlier end-time condition.
            builder.append(" AND start > \"" + DatabaseHelper.getDateTimeFormatLocal().format(new Date()) + "\" ");

            // maxResults picks the grouping. A value of 1 collapses rows with the same channel and
            // the same description pair, and 2 collapses identical descriptions across all
            // channels. Any other value keeps one row per event id.
            String groupBy;
            int mode = filter.maxResults;
            if (mode == 1) {
                groupBy = "serviceref,description,description_extended";
            } else if (mode == 2) {
                groupBy = "description,description_extended";
            } else {
                groupBy = "eventid";
            }
            builder.append(database.buildSettingsFilter(true, false));
            AppSettings.log("Autotimer preview SQL: " + builder.toString().replace("AND ( )", "") + " Group By: " + groupBy, false, false, false);
            // The same cleaned text is logged and queried; the replace removes an empty exclusion
            // group left when no term was written into it.
            cursor = database.database.query("events", null, builder.toString().replace("AND ( )", ""), null, groupBy, null, "title,start");
        }
        return cursor;
    }

    /**
     * The base binding runs first, and the labels set here are applied after it.
     */
    @Override
    public void bindView(View itemLayout, Context context, Cursor cursor) {
        super.bindView(itemLayout, context, cursor);

        EventHolder holder = (EventHolder) getViewHolder(itemLayout, cursor);

        // The Program built from the row drives both the row background and the timer icon below.
        Program item = readEvent(cursor, holder);
        updateItemBackground(itemLayout, item);

        holder.titleLabel.setText(cursor.getString(holder.titleColumn));

        // The label reads as date, start time, end time and the "o'clock" suffix. If either
        // timestamp fails to parse, the whole label becomes the "unknown" text.
        try {
            Date fromDate = parseDate(cursor.getString(holder.startColumn));
            holder.timeLabel.setText(AppSettings.getInstanceWithContext(context).formatDate(fromDate, false) + " " + DatabaseHelper.getTimeFormat().format(fromDate) + " - " + DatabaseHelper.getTimeFormat().format(parseDate(cursor.getString(holder.endColumn))) + " " + context.getString(R.string.oclock));
        } catch (ParseException e) {
            holder.timeLabel.setText(R.string.unknown);
        }

        // set picon or channel name
        bindPicon(cursor.getString(holder.serviceRefColumn), cursor.getString(holder.serviceNameColumn), holder.logoImageButton, holder.logoButton, cursor.getPosition(), false, holder.channelNameLabel, showChannelNumber, showChannelName, -1, useNewApi);

        // set timer icon
        ImageButton icon = holder.timerButton;
        cursor.getInt(holder.timerColumn);
        // setupTimerButton reports whether the event has a timer; the placeholder is hidden when
        // it does and shown otherwise.
        boolean hasTimer = setupTimerButton(icon, item);

        holder.placeHolderView.setVisibility(hasTimer ? View.GONE : View.VISIBLE);
        // Joins the short and extended descriptions and truncates the result to 200 characters.
        holder.afterLabel.setText(AppSettings.combineAndTruncate(cursor.getString(holder.descriptionColumn), cursor.getString(holder.extendedDescriptionColumn), 200, false));
    }

    /**
     * The pager argument is not used. The current position is saved under the query string before
     * reloading, so PreviewLoader.onPostExecute can restore it once the new cursor arrives.
     */
    @Override
    public void scrollTo(int pager) {

        if (listener != null) {
            listener.savePositionFor((ListView) listView, query);
        }

        // start background query
        new PreviewLoader(this, this.context).execute();
    }

    /**
     * The item must be the EventHolder built by createItemInfo, since its column indexes are read
     * directly. A start or end value that fails to parse leaves that time unset rather than
     * failing the row.
     */
    @Override
    public Program readEvent(Cursor cursor, Marker item) {
        Program event = new Program();
        EventHolder eventHolder = (EventHolder) item;

        event.channelId = cursor.getString(eventHolder.currentTimeColumn);

        event.setChannelName(cursor.getString(eventHolder.titleColumn));

        // get descriptions
        event.setDescription1(cursor.getString(eventHolder.descriptionColumn));
        event.setDescription2(cursor.getString(eventHolder.extendedDescriptionColumn));

        event.title = cursor.getString(eventHolder.eventIdColumn);
        event.linkedProgram = null;

        event.setServiceName(cursor.getString(eventHolder.serviceNameColumn));
        event.setServiceRef(cursor.getString(eventHolder.serviceRefColumn));

        try {

            event.setStartTime(parseDate(cursor.getString(eventHolder.startColumn)));
        } catch (ParseException e) {
        }
        event.setDurationMinutes(cursor.getString(eventHolder.durationColumn));
        try {
            event.setEndTime(parseDate(cursor.getString(eventHolder.endColumn)));
        } catch (ParseException e) {
        }

        return event;
    }

    /**
     * View lookups happen only when a layout is given, but column indexes are always resolved.
     * Because getColumnIndexOrThrow throws if a column is absent, the events table must provide
     * every column named here, including currenttime, movie and timer.
     */
    @Override
    public Marker createItemInfo(Cursor cursor, View itemLayout) {
        EventHolder holder = new EventHolder();
        if (itemLayout != null) {
            holder.titleLabel = (TextView) itemLayout.findViewById(R.id.eventNameLabel);
            holder.channelNameLabel = (TextView) itemLayout.findViewById(R.id.channelName);

            holder.timeLabel = (TextView) itemLayout.findViewById(R.id.eventTimeLabel);
            holder.afterLabel = (TextView) itemLayout.findViewById(R.id.eventAfterlabel);
            TextView dateLabel = (TextView) itemLayout.findViewById(R.id.eventDateLabel);

            holder.logoImageButton = (ImageButton) itemLayout.findViewById(R.id.imageButtonLogo);
            holder.logoButton = (Button) itemLayout.findViewById(R.id.buttonLogo);

            holder.timerButton = (ImageButton) itemLayout.findViewById(R.id.imageButtonTimer);
            holder.placeHolderView = itemLayout.findViewById(R.id.placeHolderView);
        }

        holder.titleColumn = cursor.getColumnIndexOrThrow("title");
        holder.startColumn = cursor.getColumnIndexOrThrow("start");
        holder.endColumn = cursor.getColumnIndexOrThrow("end");

        holder.durationColumn = cursor.getColumnIndexOrThrow("duration");

        holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
        holder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");

        holder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
        holder.extendedDescriptionColumn = cursor.getColumnIndexOrThrow("description_extended");

        holder.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");

        holder.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");

        holder.movieColumn = cursor.getColumnIndexOrThrow("movie");
        holder.timerColumn = cursor.getColumnIndexOrThrow("timer");

        return holder;
    }

    /**
     * The preview list is read-only, so rows never enter a multi-selection.
     */
    @Override
    public boolean isMultiSelect() {
        return false;
    }

    /**
     * Selection is not supported here; the method returns false without changing any state.
     */
    @Override
    public boolean toggleSelection(View view, Program item) {
        return false;
    }

    /**
     * An AsyncTask instance can run only once, so each refresh creates a new loader. epgCursor is
     * written in doInBackground and read in onPostExecute, with AsyncTask ordering the two.
     */
    public static class PreviewLoader extends AsyncTask<Void, Void, Void> {

        public final Context context;
        public final AutoTimerPreviewAdapter adapter;
        public Cursor epgCursor;

        public PreviewLoader(AutoTimerPreviewAdapter adapter, Context context) {
            this.context = context;
            this.adapter = adapter;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The SQL query runs here, off the UI thread; queryCursor never returns null in the
            // code shown.
            epgCursor = adapter.queryCursor();

            // fire event count
            AppSettings.getInstanceWithContext(context).firePropertyChange("AUTOTIMER_PREVIEW_COUNT", epgCursor.getCount());

            return null;
        }

        @Override
        public void onPreExecute() {
        }

        /**
         * Runs on the UI thread, so swapping the cursor and touching the list and empty view are
         * allowed here.
         */
        @Override
        public void onPostExecute(Void result) {
            adapter.changeCursor(epgCursor);

            if (adapter.listener != null) {
                // The saved position is keyed by the list's id and the query string; a negative
                // value means nothing was saved, and the list is left where it is.
                int x = adapter.listener.getListPosition(((ListView) adapter.listView).getId(), adapter.query);
                if (x >= 0) {
                    ((ListView) adapter.listView).setSelectionFromTop(x, 0);
                    adapter.listener.updateSwipeForView((ListView) adapter.listView);

                }

                // in case we have a empty view defined, show this text when
                // loader finished and nothing was found
                if (adapter.emptyView != null) {
                    // The text is set only when there are no rows and a listener exists, since
                    // this block sits inside the listener check. Which of the two strings is shown
                    // depends on isVersionOne.
                    if (epgCursor == null || epgCursor.getCount() == 0) {
                        if (AppSettings.getInstanceWithContext(adapter.activity).isVersionOne()) {
                            adapter.emptyView.setText(adapter.activity.getString(R.string.no_search_data_found_autotimer_demo));
                        } else {
                            adapter.emptyView.setText(adapter.activity.getString(R.string.no_search_data_found_autotimer));
                        }
                    }
                }
            }
        }
    }

}
