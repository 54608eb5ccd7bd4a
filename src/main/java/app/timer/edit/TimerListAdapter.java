/*
 * Lists timers from the local database in a RecyclerView. queryCursor picks one query from the
 * fields set in the constructor, in this order: conflicts with searchTimer, conflicts with
 * filterTimer, a text search, then the tab whose index equals the RecyclerView's id.
 * getCursorColumns and createItem turn each row into a Program, and onBindViewHolder draws it. A
 * non-null filterTimer switches rows to overlap mode, where the timer button disables that row's
 * timer. scrollTo reloads the list, and while a load is running it defers through reloadPending
 * until onPageLoaded; sortMode is static, so setDay changes the order for every instance.
 */
package app.timer.edit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.epg.search.EpgSearchAdapter;
import de.zenrotec.tvh.player.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class TimerListAdapter extends EventListAdapter<TimerListAdapter.TimerViewHolder> implements EpgView {
    /**
     * Holds the RecyclerView's id, or 0 without one; queryCursor compares it with tab indexes, and
     * day headers appear only when it is above 0.
     */
    public final int filterType;
    public String searchText = null;
    public int ruleId = 0;
    /**
     * When set, the list shows only timers that conflict with it, and their count is reported as
     * TIMER_COUNT_SEARCH.
     */
    public final Program searchTimer;
    public final int layoutRes;
    public final boolean readOnly;

    /**
     * Static: any instance's setDay sets it, and the text-search query of every instance uses it.
     */
    public static int sortMode;

    public boolean hideNewButton = false;
    public boolean showActiveOnly = false;
    public boolean showChannelName = false;

    /**
     * Time of the last load; progress bars count minutes up to this moment rather than to the
     * current time, so they move only when the list reloads.
     */
    public Date lastRefresh = null;
    /** A reload that scrollTo was asked for while a load ran; onPageLoaded starts it. */
    public boolean reloadPending;

    /**
     * Value of the picon_size preference, 0 when unset; rows pass it on only outside overlap mode.
     */
    public final Integer iconSize;

    /**
     * Non-null means overlap mode: the list shows timers that conflict with this one, and each
     * row's timer button disables its timer.
     */
    public Program filterTimer;

    public final Context context4;

    public TimerListAdapter(Context context, int layoutRes, Activity activity, DreamFragment fragment, RecyclerView recyclerView, String searchText, Program filterTimer, boolean showActiveOnly, boolean hideNewButton, String listName, int ruleId, DiffUtil.ItemCallback<Program> diffCallback, boolean loadNow, boolean readOnly, BaseEpgPagerAdapter pagerAdapter, int titleId, Program searchTimer) {
        super(activity, fragment, recyclerView, diffCallback, pagerAdapter, titleId);
        this.ruleId = ruleId;
        this.layoutRes = layoutRes;
        this.listName = listName;
        this.searchText = searchText;
        // Without a RecyclerView, filterType is 0, which selects a tab query only if some tab's
        // index is 0.
        if (recyclerView != null) {
            this.filterType = recyclerView.getId();
        } else {
            this.filterType = 0;
        }
        this.filterTimer = filterTimer;
        this.showActiveOnly = showActiveOnly;
        this.hideNewButton = hideNewButton;
        this.context4 = context;
        this.readOnly = readOnly;
        lastRefresh = new Date();
        this.searchTimer = searchTimer;
        iconSize = ProfilePreferences.initialize(context).getIntegerPref("picon_size", 0);

        // show_channel_name is first resolved through the profile to its stored key and then read,
        // defaulting to hidden.
        ProfilePreferences preferences = ProfilePreferences.initialize(context);
        String channelNameKey = preferences.resolveKey("show_channel_name");
        this.showChannelName = preferences.getPrefs().getBoolean(channelNameKey, false);

        // Runs last because the load reads searchTimer, filterTimer, searchText and filterType,
        // all set above; loadNow is passed through.
        loadFirstVisiblePage(null, null, loadNow);
    }

    @Override
    public EmptyMarker getCursorColumns(Cursor cursor) {
        TimerColumns timerColumns = new TimerColumns();
        // Each lookup throws IllegalArgumentException when the cursor lacks the column; _id is
        // only checked, and its index is not kept.
        cursor.getColumnIndexOrThrow("_id");
        timerColumns.titleIndex = cursor.getColumnIndexOrThrow("title");
        timerColumns.startIndex = cursor.getColumnIndexOrThrow("start");
        timerColumns.endIndex = cursor.getColumnIndexOrThrow("end");
        timerColumns.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        timerColumns.durationIndex = cursor.getColumnIndexOrThrow("duration");
        timerColumns.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        timerColumns.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        timerColumns.descriptionExtIndex = cursor.getColumnIndexOrThrow("description_extended");
        timerColumns.locationIndex = cursor.getColumnIndexOrThrow("location");
        timerColumns.tagsIndex = cursor.getColumnIndexOrThrow("tags");
        timerColumns.eitIndex = cursor.getColumnIndexOrThrow("eit");
        timerColumns.justPlayIndex = cursor.getColumnIndexOrThrow("justplay");
        timerColumns.alwaysZapIndex = cursor.getColumnIndexOrThrow("alwayszap");
        timerColumns.afterEventIndex = cursor.getColumnIndexOrThrow("afterevent");
        timerColumns.repeatedIndex = cursor.getColumnIndexOrThrow("repeated");
        timerColumns.disabledIndex = cursor.getColumnIndexOrThrow("disabled");
        timerColumns.movieIndex = cursor.getColumnIndexOrThrow("movie");
        timerColumns.vpsIndex = cursor.getColumnIndexOrThrow("vps");
        timerColumns.offsetStartIndex = cursor.getColumnIndexOrThrow("offset_start");
        timerColumns.offsetEndIndex = cursor.getColumnIndexOrThrow("offset_end");

        return timerColumns;
    }

    /**
     * Column indexes are resolved once per cursor, so createItem does not look up names for every
     * row.
     */
    public class TimerColumns implements EmptyMarker {
        public int titleIndex;
        public int startIndex;
        public int endIndex;
        public int serviceRefIndex;
        public int durationIndex;
        public int serviceNameIndex;
        public int descriptionIndex;
        public int descriptionExtIndex;
        public int movieIndex;
        public int locationIndex;
        public int tagsIndex;
        public int eitIndex;
        public int justPlayIndex;
        public int alwaysZapIndex;
        public int afterEventIndex;
        public int repeatedIndex;
        public int disabledIndex;
        public int vpsIndex;
        public int offsetStartIndex;
        public int offsetEndIndex;
    }

    @Override
    public int getEmptyTextRes() {
        // Any non-null searchText, even an empty one, selects the search wording.
        if (searchText != null) {
            return R.string.no_timer_search;
        } else {
            return R.string.no_timer_empty;
        }
    }

    @Override
    public Program createItem(Cursor cursor, EmptyMarker marker) {
        Program item = new Program();
        TimerColumns columns = (TimerColumns) marker;

        // The title column goes into channelName, which onBindViewHolder shows as the event name
        // and sameEvent compares.
        item.setChannelName(cursor.getString(columns.titleIndex));
        item.setDescription1(cursor.getString(columns.descriptionIndex));
        item.setDescription2(cursor.getString(columns.descriptionExtIndex));

        item.linkedProgram = null;

        item.setServiceName(cursor.getString(columns.serviceNameIndex));
        item.setServiceRef(cursor.getString(columns.serviceRefIndex));

        // Both times are parsed in one try, so a start that fails to parse skips the end as well;
        // the row is kept either way.
        try {
            item.setStartTime(parseStart(cursor.getString(columns.startIndex)));
            item.setEndTime(parseStart(cursor.getString(columns.endIndex)));
        } catch (ParseException ex) {
            // Ignore
        }

        item.setDurationMinutes(cursor.getString(columns.durationIndex));

        item.setBaseUrl(cursor.getString(columns.locationIndex));
        item.details = cursor.getString(columns.tagsIndex);
        // The eit column fills both title and ageRating.
        item.title = cursor.getString(columns.eitIndex);
        item.ageRating = cursor.getString(columns.eitIndex);
        // recordState holds justplay; onBindViewHolder hides the progress bar when it is "1".
        item.recordState = cursor.getString(columns.justPlayIndex);
        item.videoType = cursor.getString(columns.alwaysZapIndex);
        item.quality = cursor.getString(columns.afterEventIndex);
        item.episodeNum = cursor.getString(columns.repeatedIndex);
        // flagged holds the disabled column, the same field that DisableTimerClickListener sets to
        // "1".
        item.flagged = cursor.getString(columns.disabledIndex);

        // Only an exact "1" counts as VPS; null or any other text gives false.
        item.watched = "1".equals(cursor.getString(columns.vpsIndex));

        item.movie = cursor.getInt(columns.movieIndex);
        item.startPadding = cursor.getInt(columns.offsetStartIndex);
        item.endPadding = cursor.getInt(columns.offsetEndIndex);

        // Computed last, after every field above has been filled in.
        item.setRatingCode(item.computeHash());
        return item;
    }

    @Override
    public Cursor queryCursor() {
        // Branches are tried in order and only the first match runs; if none matches, or the query
        // throws, the returned cursor may be null.
        Cursor c = null;
        Context context = this.context;
        try {
            if (searchTimer != null) {
                c = AppSettings.getInstanceWithContext(context).database.queryConflictingTimers(searchTimer);
                AppSettings.getInstanceWithContext(context).firePropertyChange("TIMER_COUNT_SEARCH", c.getCount());
            } else if (filterTimer != null) {
                // updateTimerList runs before the conflict query, and this branch fires no count
                // event.
                AppSettings.getInstanceWithContext(context).updateTimerList(false, false);
                c = AppSettings.getInstanceWithContext(context).database.queryConflictingTimers(filterTimer);
            } else if (searchText != null) {
                // Text search uses the global full-text and duplicate flags of EpgSearchAdapter
                // and the static sortMode.
                c = AppSettings.getInstanceWithContext(context).database.queryTimersByFilter(searchText, showActiveOnly, EpgSearchAdapter.fullText, EpgSearchAdapter.detectDuplicates, sortMode);
                AppSettings.getInstanceWithContext(context).firePropertyChange("TIMER_COUNT_SEARCH", c.getCount());
            } else if (filterType == TimerTabsFragment.tabIndex(TimerTabsFragment.TimerTab.TIMER_FINISHED)) {
                // Finished timer
                c = AppSettings.getInstanceWithContext(context).database.queryActiveTimers();
                AppSettings.getInstanceWithContext(context).firePropertyChange("TIMER_COUNT_FINISHED", c.getCount());
            } else if (filterType == TimerTabsFragment.tabIndex(TimerTabsFragment.TimerTab.TIMER_DEFAULT)) {
                // ruleId, 0 by default, is passed only to the default-tab and disabled-tab
                // queries.
                c = AppSettings.getInstanceWithContext(context).database.queryTimers(ruleId);
                AppSettings.getInstanceWithContext(context).firePropertyChange("TIMER_COUNT_TIMER", c.getCount());
            } else if (filterType == TimerTabsFragment.tabIndex(TimerTabsFragment.TimerTab.TIMER_DISABLED)) {
                c = AppSettings.getInstanceWithContext(context).database.queryDisabledTimers(ruleId);
                AppSettings.getInstanceWithContext(context).firePropertyChange("TIMER_COUNT_DISABLED", c.getCount());
            }
        } catch (Exception ex) {
            // Any exception is logged and swallowed, and c keeps whatever value it had when the
            // exception was thrown.
            AppSettings.logError("Error in timer", ex);
        }

        return c;
    }

    @Override
    public void scrollTo(int day) {
        // A load still running read the timers before this change, and a second load is not
        // started while it runs, so the list reloads once that load is done.
        if (loadTask != null) {
            reloadPending = true;
            return;
        }
        // The day argument goes to setChannelSelected; onPageLoaded passes filterType here.
        setChannelSelected(day, false);
        if (listener != null) {
            // The scroll position is saved under listName before the reload.
            listener.savePositionFor(recyclerView, listName);
        }
        // Resetting lastRefresh moves every progress bar forward to the new reload time.
        lastRefresh = new Date();

        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public boolean sameEvent(Program prog1, Program prog2) {
        // Besides the base test, two timers match when their non-null names (from the title
        // column) and their start and end seconds are equal; the service is not compared, so the
        // same title at the same times on another service still matches.
        return super.sameEvent(prog1, prog2) || (prog1.getChannelName() != null && prog1.getChannelName().equals(prog2.getChannelName()) && prog1.getStartTimeSeconds() == prog2.getStartTimeSeconds() && prog1.getEndTimeSeconds() == prog2.getEndTimeSeconds());
    }

    @Override
    public String getDateText() {
        // The base list's date and channel labels show timer navigation strings instead.
        return (context4.getString(R.string.prev_event_timer));
    }

    @Override
    public String getChannelName() {
        return (context4.getString(R.string.next_event_timer));
    }

    @Override
    public void setFilter(String filter) {
        // Only stores the text; the list changes on the next load.
        searchText = filter;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String timeText = "";
        TimerViewHolder viewHolder = (TimerViewHolder) holder;

        Program program = getItemAtPosition(position, true);

        // Placeholder rows are blanked and the method returns early, so none of the binding below
        // runs for them.
        if (program.isNew) {
            viewHolder.eventNameView.setText("");
            viewHolder.timeView.setText("");
            viewHolder.afterView.setText("");
            viewHolder.progressBar.setProgress(0);
            viewHolder.logoImageButton.setVisibility(View.GONE);
            viewHolder.logoButton.setVisibility(View.GONE);
            viewHolder.channelNameView.setVisibility(View.GONE);
            return;
        }

        // Rows get hasReminder set and click listeners only outside overlap mode.
        if (filterTimer == null) {
            program.hasReminder = true;
            setItemClickListeners(holder.itemView, program);
        }

        // A value of -1 keeps the layout's own text sizes; otherwise the name uses getTextSizeDp
        // and the two smaller lines use getTextSizeCode.
        if (getTextSizeDp() != -1) {
            viewHolder.eventNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeDp());
            viewHolder.afterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
            viewHolder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
        }

        updateItemBackground(holder.itemView, program);
        setLayoutBackground(viewHolder.leftLayout);

        String name = program.getChannelName();

        viewHolder.eventNameView.setText(name != null ? name : "");

        Date startTime = null;
        Date endTime = null;

        boolean running = false;

        try {
            startTime = program.startTime;
            endTime = program.endTime;

            Date previousEndDate = null;
            // previousEndDate is taken from the previous row's start time. Example: if the
            // previous row starts on the 14th and this one on the 15th, the day header is shown;
            // of two rows on the 15th, only the first shows it.
            if (position > 0) {
                if (totalCount > (position - 1) && position > 0) {
                    Program previousProgram = getItem(position - 1);
                    previousEndDate = previousProgram.startTime;
                }
            }

            if (viewHolder.daySeparatorView != null) {
                // Headers need filterType above 0, so a list built without a RecyclerView never
                // shows them.
                if (filterType > 0 && (previousEndDate == null || previousEndDate.getDate() != startTime.getDate())) {
                    if (getBackgroundColor() != 0) {
                        // Mode 2 takes the text colour of the action bar
                        int color = 0;
                        // Only mode 2 with a non-zero action bar colour recolours the header;
                        // otherwise the header keeps its current colour.
                        if (iconBackgroundMode == 2) {
                            color = actionbarTextColor;
                        }
                        if (color != 0) {
                            viewHolder.daySeparatorView.setTextColor(iconBackgroundMode == 2 ? actionbarTextColor : 0);
                        }
                    }

                    viewHolder.daySeparatorView.setText(AppSettings.getInstanceWithContext(context4).formatDisplayDate(startTime, true, true, false, false, false));
                    viewHolder.daySeparatorView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.daySeparatorView.setVisibility(View.GONE);
                }
            }

            String watchedSymbol = program.isWatched() ? " VPS" : "";

            // The text joins the date, the start and end times in getTimeFormat, the o'clock word
            // and " VPS" when watched; any exception here shows the unknown text instead.
            timeText = AppSettings.getInstanceWithContext(context4).formatDate(startTime, false) + " "
                    + DatabaseHelper.getTimeFormat().format(startTime) + " - "
                    + DatabaseHelper.getTimeFormat().format(endTime) + " "
                    + context4.getString(R.string.oclock) + watchedSymbol;
            Date now = AppSettings.getAdjustedDate();

            // The timer counts as running only strictly between its start and end, measured
            // against the adjusted clock.
            if (startTime.getTime() < now.getTime() && endTime.getTime() > now.getTime()) {
                running = true;
            }
        } catch (Exception ex) {
            timeText = context4.getString(R.string.unknown);
        }

        viewHolder.timeView.setText(timeText);

        String serviceName = program.getServiceName();
        String serviceRef = program.getServiceRef();

        boolean timerAvailable = false;
        boolean parental = false;
        // showMovieIcon must be on and the movie column must be exactly 1.
        boolean isMovie = showMovieIcon && program.movie == 1;

        if (viewHolder.timerButton != null) {
            TimerModel editTimer = AppSettings.getInstanceWithContext(context).findMatchingTimer(program);
            // parental is true when the matching timer's priority is unset; such rows keep the
            // button but get no progress bar.
            parental = editTimer != null && editTimer.isPriorityUnset();
            // The button shows for running timers, for matches with days 1 or an unset priority,
            // and for any row during a non-empty search; otherwise it is hidden and the
            // placeholder fills its space.
            if (running || (editTimer != null && editTimer.days == 1) || (editTimer != null && editTimer.isPriorityUnset())) {
                timerAvailable = setupTimerButton(viewHolder.timerButton, program, null, isMovie);
            } else if (searchText != null && searchText.length() > 0) {
                timerAvailable = setupTimerButton(viewHolder.timerButton, program, null, isMovie);
            } else {
                viewHolder.timerButton.setVisibility(View.GONE);
            }
        }

        // The new-button flag is on only outside overlap mode and when hideNewButton is false; in
        // overlap mode the icon size is -1.
        setupTitleAndButtons(serviceRef, serviceName, viewHolder.logoImageButton, viewHolder.logoButton, position, filterTimer == null && !hideNewButton, program, false, viewHolder.channelNameView, false, showChannelName, filterTimer == null ? iconSize : -1, smallPages);

        setupMovieButton(viewHolder.movieMiniButton, isMovie, program);

        if (viewHolder.placeHolderView != null) {
            viewHolder.placeHolderView.setVisibility(timerAvailable ? View.GONE : View.VISIBLE);
        }

        if (viewHolder.progressBar != null) {
            // Progress needs a shown timer button, a recording (justplay not "1") and a priority
            // that is set.
            if (timerAvailable && !"1".equals(program.recordState) && !parental) {
                try {
                    String durationMinutes = "";
                    int durationSeconds;
                    durationSeconds = program.durationSeconds;
                    // The maximum is the whole minutes of durationSeconds, e.g. 5400 s gives 90;
                    // the progress is the minutesBetween value from the start to lastRefresh. Any
                    // exception hides the bar.
                    durationMinutes = "" + durationSeconds / 60;
                    viewHolder.progressBar.setMax(Integer.parseInt(durationMinutes));
                    Date startDate = program.startTime;

                    int elapsed = minutesBetween(startDate, lastRefresh);

                    viewHolder.progressBar.setProgress(elapsed);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }

        // Runs after the checks above so that in overlap mode the button always shows, as a
        // disable action, whatever those checks decided.
        if (filterTimer != null && viewHolder.timerButton != null) {
            viewHolder.timerButton.setOnClickListener(new DisableTimerClickListener(this, program));
            viewHolder.timerButton.setVisibility(View.VISIBLE);
            if (viewHolder.placeHolderView != null) {
                viewHolder.placeHolderView.setVisibility(View.GONE);
            }
        }

        // The two descriptions are joined and limited to 200; an empty result falls back to
        // timer_no_desc.
        String description = AppSettings.combineAndTruncate(program.description1, program.description2, 200, false);

        if (description.length() == 0) {
            description = DreamFragment.mainActivity.getResources().getString(R.string.timer_no_desc);
        }

        viewHolder.afterView.setText(description);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type uses the layoutRes given to the constructor.
        return new TimerListAdapter.TimerViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void setDay(int day) {
        // The day value is stored as the shared sort mode and takes effect on the next text-search
        // load.
        sortMode = day;
    }

    @Override
    public boolean isCursorReusable() {
        // Read-only lists do not reuse their cursor.
        return !readOnly;
    }

    @Override
    public int getContextMenuRes() {
        return (R.menu.menu_actionbar_timer);
    }

    @Override
    public void onPageLoaded(int total, List<Program> items) {
        // The flag is cleared first and the reload is posted to the main thread, so it runs after
        // this callback returns; if a load is still set then, scrollTo simply sets the flag again.
        if (reloadPending) {
            reloadPending = false;
            new Handler(Looper.getMainLooper()).post(() -> scrollTo(filterType));
        }
    }

    @Override
    public boolean isSelectionMode() {
        return true;
    }

    /**
     * Any of these views may be null when layoutRes lacks the id; binding checks timerButton,
     * progressBar, placeHolderView and daySeparatorView before using them.
     */
    public class TimerViewHolder extends RecyclerView.ViewHolder {
        public final TextView eventNameView;
        public final TextView timeView;
        public final TextView afterView;
        public final ImageButton logoImageButton;
        public final ImageButton timerButton;
        public final Button logoButton;
        public final ImageButton movieMiniButton;
        public final LinearLayout leftLayout;
        public final ProgressBar progressBar;
        public final View placeHolderView;
        public final TextView daySeparatorView;
        public final TextView channelNameView;

        public TimerViewHolder(@NonNull View itemView) {
            super(itemView);
            eventNameView = itemView.findViewById(R.id.eventNameLabel);
            timeView = itemView.findViewById(R.id.eventTimeLabel);
            afterView = itemView.findViewById(R.id.eventAfterlabel);
            logoImageButton = itemView.findViewById(R.id.imageButtonLogo);
            timerButton = itemView.findViewById(R.id.imageButtonTimer);
            logoButton = itemView.findViewById(R.id.buttonLogo);
            movieMiniButton = itemView.findViewById(R.id.imageButtonMovieMini);
            leftLayout = itemView.findViewById(R.id.layoutLeft);
            progressBar = itemView.findViewById(R.id.progressBarEvent);
            placeHolderView = itemView.findViewById(R.id.placeHolderView);
            daySeparatorView = itemView.findViewById(R.id.dayseparator);
            channelNameView = itemView.findViewById(R.id.channelName);
        }
    }
}
