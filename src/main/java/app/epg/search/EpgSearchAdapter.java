/*
 * Runs an EPG text search against the "events" table and shows the matches in a RecyclerView. The
 * constructor stores its options and profile preferences and then loads the first page.
 * queryCursor builds the WHERE, GROUP BY and ORDER BY clauses from instance flags and the shared
 * static options. getCursorColumns resolves column indexes into a ColumnIndexes, which createItem
 * casts back to read each row into a Program. onBindViewHolder draws each Program, and
 * onPageLoaded publishes the hit count and may queue saving the query. setFilter and setDay only
 * change the inputs for the next query.
 */
package app.epg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EventListAdapter;
import app.task.PathTask;
import app.task.Task;
import app.task.TaskManager;

import de.zenrotec.tvh.player.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Paged search results over the "events" table. Several query options live in static fields, so
 * they are shared by every instance.
 */
public class EpgSearchAdapter extends EventListAdapter<EpgSearchAdapter.EventViewHolder> {


    /**
     * Used for strings, preferences, settings and tasks. The inherited context is used for the
     * database and for inflating rows.
     */
    public final Context context11;
    public final int layoutResId;
    public final boolean clickable;
    public final boolean hideLogo;
    public final boolean titleContains;
    public final boolean titleStartsWith;
    public String query;
    public final boolean ignoreFilters;
    public final Program referenceEvent;
    public boolean showChannelName;
    /**
     * Boxed from getIntegerPref and passed to setupTitleAndButtons on every bind.
     */
    public final Integer piconSize;

    /**
     * loadFirstVisiblePage runs last, after every field, noDescription included, has been
     * assigned. Keep it as the final step.
     */
    public EpgSearchAdapter(final Context context2, final int res_id, final Activity context, final DreamFragment listener2, final RecyclerView listView, final String query2, final Program exclude, boolean clickable2, final boolean title_in_fix, final boolean no_logo, final boolean ignore_filters2, boolean repeatSearch, final String epgSearch, final MultiSearchPager multiSearchPager, DiffUtil.ItemCallback<Program> diffCallback, final boolean multiChannelList, final BaseEpgPagerAdapter pagerAdapter2, final int smallPages2, final boolean titleStartsWith2) {
        super(context, listener2, listView, diffCallback, pagerAdapter2, smallPages2);

        // listName is the key under which scrollTo saves the list position.
        this.listName = epgSearch;
        this.query = query2;
        this.referenceEvent = exclude;
        this.context11 = context2;
        this.clickable = clickable2;
        this.hideLogo = no_logo;
        this.repeatSearch = repeatSearch;
        this.titleContains = title_in_fix;
        this.titleStartsWith = titleStartsWith2;
        this.layoutResId = res_id;
        this.ignoreFilters = ignore_filters2;
        // picon_size is 0 when the preference is unset.
        this.piconSize = ProfilePreferences.initialize(context2).getIntegerPref("picon_size", 0);
        // Asks ProfilePreferences for an instance a second time; the flag is read per profile
        // through resolveKey, unlike picon_size, which is read under its plain key.
        final ProfilePreferences preferences = ProfilePreferences.initialize(context2);
        final String showChannelNameKey = preferences.resolveKey("show_channel_name");
        // The flag is read under the key resolveKey returns and is false when unset.
        this.showChannelName = preferences.getPrefs().getBoolean(showChannelNameKey, false);

        noDescription = context2.getString(R.string.no_desc);
        loadFirstVisiblePage(null, null, multiChannelList);
    }

    /**
     * A repeat search changes three things: it shows the no_repeats empty text, skips saving the
     * query in onPageLoaded, and reports the cursor as not reusable.
     */
    public boolean repeatSearch;

    @Override
    public EmptyMarker getCursorColumns(Cursor cursor) {
        ColumnIndexes indexes = new ColumnIndexes();



        // The "_id" index is discarded. The call only makes a cursor without that column throw.
        cursor.getColumnIndexOrThrow("_id");
        // Each lookup throws IllegalArgumentException if the column is missing. queryCursor passes
        // a null projection, so all table columns are present.
        indexes.titleIndex = cursor.getColumnIndexOrThrow("title");
        indexes.startIndex = cursor.getColumnIndexOrThrow("start");
        indexes.endIndex = cursor.getColumnIndexOrThrow("end");
        indexes.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        indexes.durationIndex = cursor.getColumnIndexOrThrow("duration");
        indexes.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        indexes.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        indexes.extendedDescriptionIndex = cursor.getColumnIndexOrThrow("description_extended");
        indexes.movieIndex = cursor.getColumnIndexOrThrow("movie");
        // percentageComplete holds the index of the "timer" column. createItem copies that value
        // into progressPercent, and onBindViewHolder passes it to setupTimerButton.
        indexes.percentageComplete = cursor.getColumnIndexOrThrow("timer");
        indexes.genreIndex = cursor.getColumnIndexOrThrow("genre");
        indexes.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
        indexes.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
        return indexes;

    }

    @Override
    public int getEmptyTextRes() {
        if (repeatSearch)
            return R.string.no_repeats;
        return R.string.no_search_data_found;
    }

    @Override
    public Program createItem(Cursor cursor, EmptyMarker columns) {

        Program result = new Program();
        ColumnIndexes columnIndexes = (ColumnIndexes) columns;
        // Columns are mapped across: "currenttime" goes to channelId, "title" to the channel name,
        // and "eventid" to title. onBindViewHolder shows getChannelName as the event name, and
        // sameEvent compares it.
        result.channelId = cursor.getString(columnIndexes.currentTimeIndex);
        result.setChannelName(cursor.getString(columnIndexes.titleIndex));
        result.setDescription1(cursor.getString(columnIndexes.descriptionIndex));
        result.setDescription2(cursor.getString(columnIndexes.extendedDescriptionIndex));
        result.title=(cursor.getString(columnIndexes.eventIdIndex));
        result.linkedProgram=null;
        result.setServiceName(cursor.getString(columnIndexes.serviceNameIndex));
        result.setServiceRef(cursor.getString(columnIndexes.serviceRefIndex));
        // A start or end that fails to parse is skipped, and the row is still returned without
        // that time being set here.
        try {
            result.setStartTime(parseStart(cursor.getString(columnIndexes.startIndex)));
        } catch (ParseException e) {
        }
        result.setDurationMinutes(cursor.getString(columnIndexes.durationIndex));
        try {
            result.setEndTime(parseStart(cursor.getString(columnIndexes.endIndex)));
        } catch (ParseException e) {
        }
        result.movie=(cursor.getInt(columnIndexes.movieIndex));
        result.progressPercent=(cursor.getInt(columnIndexes.percentageComplete));
        result.sortIndex=(cursor.getInt(columnIndexes.genreIndex));
        // Called after every other setter, so computeHash sees the filled-in values.
        result.setRatingCode(result.computeHash());

        return result;
    }


    /**
     * These are static, so a change affects every EpgSearchAdapter, including lists already
     * showing results.
     */
    public static boolean exactMatch;
    public static boolean detectDuplicates;
    public static boolean includeExpired;
    public static boolean groupByDescription;
    public static int sortOrder;
    public static boolean fullText;
    public final String noDescription;

    /**
     * An inner class, so each instance belongs to an adapter. It only carries indexes from
     * getCursorColumns to createItem.
     */
    public class ColumnIndexes implements EmptyMarker {


        public int titleIndex;
        public int startIndex;
        public int endIndex;
        public int serviceRefIndex;
        public int durationIndex;
        public int serviceNameIndex;
        public int descriptionIndex;
        public int movieIndex;
        public int percentageComplete;
        public int eventIdIndex;
        public int genreIndex;
        public int currentTimeIndex;
        public int extendedDescriptionIndex;
    }

    @Override
    public Cursor queryCursor() {
        // The database comes from the inherited context's settings instance.
        final DatabaseHelper db = AppSettings.getInstanceWithContext(context).database;
        final String search = query;
        final Program exclude = referenceEvent;
        final boolean inFix = titleContains;
        final boolean exclusive = exactMatch;
        // ignoreFilters switches off duplicate detection, description grouping, full-text and
        // includeExpired. sortOrder, titleContains and titleStartsWith still apply.
        final boolean duplicates = detectDuplicates && !ignoreFilters;
        final boolean exclude_genre = groupByDescription && !ignoreFilters;
        final boolean fullText = EpgSearchAdapter.fullText && !ignoreFilters;
        final boolean includeExpired = EpgSearchAdapter.includeExpired && !ignoreFilters;
        final int order = sortOrder;
        final boolean startsWith = titleStartsWith;

        Cursor cursor = null;

        final String logMessage = "EPGSearch: " + search + " Exclude: " + exclude + " inFix: " + inFix + " fullText: " + fullText + " order: " + order + " duplicates: " + duplicates;

        final StringBuilder where = new StringBuilder();
        String escaped;

        // The search text is placed inside double-quoted LIKE literals, so it goes through
        // escapeSql first.
        escaped = DatabaseHelper.escapeSql(search);

        // Opens two parentheses. The inner group ORs both description columns, and each title
        // branch below closes the outer one, e.g. ((description LIKE "%x%" OR
        // description_extended LIKE "%x%") OR title LIKE "%x%").
        if (fullText) {
            where.append("((").append("description").append(" LIKE \"%").append(escaped).append("%\" OR ").append("description_extended").append(" LIKE \"%").append(escaped).append("%\") OR ");
        }
        // With fullText and titleStartsWith, the query "news" yields ((description LIKE "%news%"
        // OR description_extended LIKE "%news%") OR title LIKE "news%") followed by the expiry and
        // profile conditions.
        if (inFix) {
            where.append("title").append(" LIKE \"%").append(escaped);
            // Without fullText there is no open parenthesis to close.
            if (!fullText) {
                where.append("%\" ");
            } else
                where.append("%\") ");

        } else {
            // Without titleContains: startsWith matches a prefix ("x%"); otherwise LIKE has no
            // wildcard and must match the whole title. SQLite's LIKE ignores ASCII case.
            if (startsWith) {
                where.append("title").append(" LIKE \"").append(escaped).append(fullText ? "%\") " : "%\" ");
            } else {
                where.append("title").append(" LIKE \"").append(escaped);
                if (!fullText) {
                    where.append("\" ");
                } else
                    where.append("\") ");

            }

        }

        // Keeps events whose end is not earlier than now. The comparison is on formatted strings,
        // so it depends on that format sorting in time order.
        if (!includeExpired) {
            where.append("AND ").append("end").append(" >= \"").append(DatabaseHelper.getDateTimeFormat().format(new Date())).append("\"");
        }

        String sort = "start";
        // With no reference event, or one without a start time, no same-service exclusion is
        // added.
        if (exclude != null && exclude.startTime != null) {
            // exclude events of the same service starting within ten minutes of the reference event
            final Calendar helpCal = GregorianCalendar.getInstance();
            helpCal.setTime(exclude.startTime);
            helpCal.add(Calendar.MINUTE, -10);

            where.append(" AND (").append("start").append(" < \"").append(DatabaseHelper.getDateTimeFormat().format(helpCal.getTime())).append("\"");

            // Adding 20 to the already shifted time gives the reference start plus ten minutes. A
            // reference at 20:00 keeps starts before 19:50 or after 20:10, or any other cleaned
            // service ref. Starts at exactly 19:50 or 20:10 are dropped.
            helpCal.add(Calendar.MINUTE, 20);
            where.append(" OR ").append("start").append(" > \"").append(DatabaseHelper.getDateTimeFormat().format(helpCal.getTime())).append("\" OR ")
                    .append("serviceref != \"").append(DatabaseHelper.cleanBouquetRef(exclude.getServiceRef())).append("\") ");
        }

        // Profile 0 reads only rows with no pid; any other profile reads only rows carrying its
        // own pid.
        if (ProfilePreferences.initialize(db.context).getActiveProfileIfOther() == 0) {
            where.append(" AND pid IS NULL ");
        } else {
            where.append(" AND pid = ");
            where.append(ProfilePreferences.initialize(db.context).getActiveProfileIfOther());
            where.append(" ");
        }
        // 0 and any value not listed keep ascending start. 1 reverses it. 2 to 5 sort by title or
        // service name, with start as the tiebreaker.
        if (order == 1) {
            sort = "start DESC";
        }
        if (order == 2) {
            sort = "title,start";
        }
        if (order == 3) {
            sort = "title DESC,start";
        }
        if (order == 4) {
            sort = "servicename,start";
        }
        if (order == 5) {
            sort = "servicename DESC,start";
        }
        // Without duplicate detection, rows are still grouped by eventid and serviceref, so
        // repeated copies of one event on one service show once.
        String groupBy = null;
        // Duplicate detection folds rows with the same title and service into one, and also splits
        // by both descriptions when groupByDescription is set. SQLite does not specify which row
        // of a group is returned.
        if (duplicates) {
            StringBuilder groupByBuilder = new StringBuilder();
            groupByBuilder.append("title");
            groupByBuilder.append(",");
            groupByBuilder.append("serviceref");
            if (exclude_genre) {
                groupByBuilder.append(",");
                groupByBuilder.append("description");
                groupByBuilder.append(",");
                groupByBuilder.append("description_extended");
                groupByBuilder.append(",");
                groupByBuilder.append("serviceref");
            }
            groupBy = groupByBuilder.toString();
        } else
            groupBy = "eventid,serviceref";
        // When db.database is null, no query runs and null is returned.
        if (db.database != null) {
            // Values are already inlined in the WHERE text, so there are no selection arguments.
            // HAVING is null.
            cursor = db.database.query("events", null, where.toString(), null, groupBy, null, sort);
        }
        return cursor;
    }

    @Override
    public void scrollTo(int i) {

        // Marks item i, saves the scroll position under listName when a listener exists, then
        // reloads from the first page.
        setChannelSelected(i, false);
        if (listener != null)
            listener.savePositionFor(recyclerView, listName);
        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public boolean sameEvent(Program x, Program y) {
        // Beyond the base test, two items match on equal service ref, start seconds and channel
        // name. For example, the same title on the same service at 20:00:00 counts as one event
        // even with different event ids.
        return super.sameEvent(x, y) || x.getServiceRef() != null && x.getServiceRef().equals(y.getServiceRef()) && x.getStartTimeSeconds() == y.getStartTimeSeconds() && x.getChannelName() != null && x.getChannelName().equals(y.getChannelName());
    }

    @Override
    public String getDateText() {
        // Both label methods return fixed resource strings through context11 and ignore the items.
        return context11.getString(R.string.prev_event_epg);
    }

    @Override
    public String getChannelName() {
        return context11.getString(R.string.next_event_epg);
    }

    @Override
    public boolean toggleSelection(View v, Program item) {
        // Non-clickable lists report false and leave the selection unchanged.
        if (clickable) {
            // The return value is true whatever super.toggleSelection did.
            super.toggleSelection(v, item);
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(String text) {
        // Only stores the text; results change on the next query.
        this.query = text;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EventViewHolder viewHolder = (EventViewHolder) holder;
        final Program item = getItemAtPosition(position, true);

        // Placeholder rows are blanked and return early, so no listeners, background or buttons
        // are set up for them.
        if (item.isNew) {
            viewHolder.nameLabel.setText("");
            viewHolder.timeLabel.setText("");
            viewHolder.logoButton.setVisibility(View.GONE);
            viewHolder.logoTextButton.setVisibility(View.GONE);
            viewHolder.channelNameLabel.setVisibility(View.GONE);
            viewHolder.afterLabel.setVisibility(View.GONE);
            if (viewHolder.dateLabel != null)
                viewHolder.dateLabel.setVisibility(View.GONE);
            return;
        }
        // -1 means no custom size, and the layout's text sizes stay.
        if (getTextSizeDp() != -1) {
            // The event name uses getTextSizeDp, while the description and time labels use
            // getTextSizeCode.
            viewHolder.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeDp());
            viewHolder.afterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
            viewHolder.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
        }


        // Listeners and the item background are set before any text, so they apply even if
        // formatting below fails.
        setItemClickListeners(holder.itemView, item);


        this.updateItemBackground(holder.itemView, item);

        this.setLayoutBackground(viewHolder.leftLayout);
        viewHolder.nameLabel.setText(item.getChannelName());
        // Any exception while formatting the times, such as from a time left unset in createItem,
        // shows the unknown label.
        try {
            final Date startTime = item.startTime;


            // Produces the date text, the start time, " - ", the end time and a trailing space,
            // all from DatabaseHelper's shared time format.
            viewHolder.timeLabel.setText(AppSettings.getInstanceWithContext(context11).formatDate(startTime, false) + " " + DatabaseHelper.getTimeFormat().format(startTime) + " - " + DatabaseHelper.getTimeFormat().format(item.endTime) + " ");


        } catch (Exception e) {
            viewHolder.timeLabel.setText(R.string.unknown);
        }
        // The logo is requested unless hideLogo is set. showChannelName and piconSize come from
        // the preferences read in the constructor.
        setupTitleAndButtons(item.getServiceRef(), item.getServiceName(), viewHolder.logoButton, viewHolder.logoTextButton, position, !hideLogo, item, false, viewHolder.channelNameLabel, false, showChannelName, piconSize, smallPages);

        final Integer movie = item.movie;
        // A movie value of 1 marks a movie.
        final boolean movieIcon = showMovieIcon && movie == 1;
        // The returned flag decides the placeholder visibility further down.
        final boolean timerButtonShown = setupTimerButton(viewHolder.timerButton, item, item.progressPercent, movieIcon);

        // movie is always set by createItem through getInt, so the comparison with 1 unboxes a
        // non-null value.
        this.setupMovieButton(viewHolder.movieButton, movie == 1, item);
        final String description2 = item.description1;
        final String desc = item.description2;

        // Both descriptions are combined and cut at 200 characters. An empty result falls back to
        // noDescription.
        String combined = AppSettings.combineAndTruncate(description2, desc, 200, false);
        if (combined.length() == 0)
            combined = noDescription;
        viewHolder.afterLabel.setText(combined);


        // The placeholder fills the timer button's space when no timer button is shown.
        viewHolder.placeholderView.setVisibility(timerButtonShown ? View.GONE : View.VISIBLE);


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same layoutResId chosen at construction.
        return new EventViewHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
    }

    @Override
    public void setDay(int d) {
        // The value lands in the static sortOrder, so it changes the order for every instance.
        EpgSearchAdapter.sortOrder = d;
    }

    @Override
    public boolean isSelectionMode() {
        // The list is always in selection mode, so toggleSelection's clickable check decides
        // whether taps select.
        return true;
    }

    @Override
    public void onPageLoaded(int total, List<Program> items) {
        // The loader passes the total row count, which is published as EPG_SEARCH_COUNT. For
        // non-repeat searches a save task is queued on every page load.
        AppSettings.getInstanceWithContext(context11).firePropertyChange("EPG_SEARCH_COUNT", total);

        if (!repeatSearch)
            TaskManager.getInstanceForContext(context11).addTask(new PathTask("Save search query: " + this.query, Task.Priority.BACKGROUND, this.query));
    }

    @Override
    public boolean isCursorReusable() {
        // Repeat searches report the cursor as not reusable.
        return !repeatSearch;
    }

    /**
     * dateLabel may be absent from the layout and is null-checked. The other views are used
     * unchecked, so the layout must provide them.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameLabel;
        public final TextView timeLabel;
        public final ImageButton movieButton;
        public final ImageButton logoButton;
        public final Button logoTextButton;
        public final ImageButton timerButton;
        public final TextView afterLabel;
        public final TextView dateLabel;
        public final View placeholderView;
        public final TextView channelNameLabel;

        public final LinearLayout leftLayout;

        /**
         * findViewById returns null for ids missing from the inflated layout, so only dateLabel
         * may safely be absent.
         */
        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.eventNameLabel);
            timeLabel = itemView.findViewById(R.id.eventTimeLabel);
            afterLabel = itemView.findViewById(R.id.eventAfterlabel);
            dateLabel = itemView.findViewById(R.id.eventDateLabel);
            movieButton = itemView.findViewById(R.id.imageButtonMovieMini);
            leftLayout = itemView.findViewById(R.id.layoutLeft);
            logoButton = itemView.findViewById(R.id.imageButtonLogo);
            logoTextButton = itemView.findViewById(R.id.buttonLogo);
            timerButton = itemView.findViewById(R.id.imageButtonTimer);
            placeholderView = itemView.findViewById(R.id.placeHolderView);
            channelNameLabel = itemView.findViewById(R.id.channelName);

        }
    }

}
