/*
 * Shows a paged list of programme-guide events for one channel, or for a service filter when no
 * channel is given, in a RecyclerView. queryCursor picks the query from the mode in
 * EpgSingleFragment.selectedPosition, getCursorColumns resolves column positions once, and
 * createItem turns each row into a Program. onBindViewHolder then renders each Program, using the
 * shared reference time now and the carried-over fields nextDayShown and lastValue to place day
 * and genre headers between consecutive rows. getItemBackground marks prime-time events, and
 * loading page 0 can queue a background update for the channel.
 */
package app.epg.single;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.task.DataUpdateTask;
import app.task.Task;
import app.task.TaskManager;

import de.zenrotec.tvh.player.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SingleEpgAdapter extends EventListAdapter<SingleEpgAdapter.EventViewHolder> implements EpgView {

    /**
     * When null, rows come from several services: createItem reads the service name and reference
     * from the cursor, and the detail line shows the service name instead of the description.
     */
    public final EpgItem channel;
    public final Context context8;
    public final String noDescription;
    public final ServiceList filter;
    public final int layoutId;
    public boolean showProgress;
    /**
     * Reference time for the airing test and the progress bars; set at construction and renewed by
     * scrollTo, so the bars only move when the list is rebuilt.
     */
    public Date now;
    /**
     * Progress bar width for the layout with a left table: screen width minus 150 dp. The wide
     * field beside it uses the full screen width.
     */
    public final int progressWidth;
    public final int progressWidthWide;
    // Default prime time 20:15, in minutes of the day
    public int primeTimeMinutes = 60 * 20 + 15;
    /**
     * Replaced in the constructor by the localized resource, with a trailing space added only when
     * that resource is not empty.
     */
    public String oclockSuffix = " ";

    /**
     * Column positions resolved once per cursor, so createItem can read each row by index instead
     * of looking columns up by name.
     */
    public class ColumnIndices implements EmptyMarker {
        public int titleIndex;
        public int startIndex;
        public int endIndex;
        public int durationIndex;
        public int eventIdIndex;
        public int descriptionIndex;
        public int descriptionExtendedIndex;
        public int currentTimeIndex;
        public int movieIndex;
        public int timerIndex;
        public int genreIndex;
    }

    @Override
    public ServiceList getPageFilter() {
        return filter;
    }

    @Override
    public int getPageSize() {
        // Small pages hold 80 rows, otherwise 50.
        return smallPages ? 80 : 50;
    }

    @Override
    public EmptyMarker getCursorColumns(Cursor cursor) {
        ColumnIndices columns = new ColumnIndices();
        // The lookups whose results are dropped (_id, serviceref, servicename) still throw
        // IllegalArgumentException when a column is missing, so a cursor lacking them fails here
        // rather than part-way through reading rows.
        cursor.getColumnIndexOrThrow("_id");
        columns.titleIndex = cursor.getColumnIndexOrThrow("title");
        columns.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        columns.descriptionExtendedIndex = cursor.getColumnIndexOrThrow("description_extended");
        columns.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
        columns.startIndex = cursor.getColumnIndexOrThrow("start");
        columns.endIndex = cursor.getColumnIndexOrThrow("end");
        cursor.getColumnIndexOrThrow("serviceref");
        columns.durationIndex = cursor.getColumnIndexOrThrow("duration");
        cursor.getColumnIndexOrThrow("servicename");
        columns.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
        columns.movieIndex = cursor.getColumnIndexOrThrow("movie");
        columns.timerIndex = cursor.getColumnIndexOrThrow("timer");
        columns.genreIndex = cursor.getColumnIndexOrThrow("genre");
        return columns;
    }

    @Override
    public EpgItem getChannelFilter() {
        return channel;
    }

    @Override
    public void scrollTo(int pos) {
        // Selects the row, saves the scroll position when a listener exists, then refreshes now
        // before reloading so that rebound rows get current airing and progress values.
        setChannelSelected(pos, false);
        if (listener != null) {
            listener.savePositionFor(recyclerView, listName);
        }
        now = new Date();
        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public boolean sameEvent(Program p1, Program p2) {
        if (super.sameEvent(p1, p2))
            return true;
        // Beyond the base check, rows count as the same when start second, non-null name, airing
        // state and the timer value kept in progressPercent all match. A change in timer state
        // therefore makes the row differ and get rebound.
        return (p1.getStartTimeSeconds() == p2.getStartTimeSeconds() && p1.getChannelName() != null && p1.getChannelName().equals(p2.getChannelName()) && p1.isAiring() == p2.isAiring() && p1.progressPercent == p2.progressPercent);
    }

    @Override
    public String getDateText() {
        return context8.getString(R.string.prev_event_epg);
    }

    @Override
    public String getChannelName() {
        return context8.getString(R.string.next_event_epg);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EventViewHolder eventHolder = (EventViewHolder) holder;

        Program program = getItemAtPosition(position, true);

        // A not-yet-loaded placeholder clears every text and hides progress and movie views. Each
        // view is null-checked because the two layouts contain different views, and the method
        // returns before the background update.
        if (program.isNew) {
            if (eventHolder.nameLabel != null)
                eventHolder.nameLabel.setText("");

            if (eventHolder.timeLabel != null)
                eventHolder.timeLabel.setText("");

            if (eventHolder.dateLabel != null)
                eventHolder.dateLabel.setText("");

            if (eventHolder.dayLabel != null)
                eventHolder.dayLabel.setText("");

            if (eventHolder.detailsLabel != null)
                eventHolder.detailsLabel.setText("");

            if (eventHolder.progressBar != null)
                eventHolder.progressBar.setVisibility(View.GONE);

            if (eventHolder.movieMiniButton != null)
                eventHolder.movieMiniButton.setVisibility(View.GONE);

            return;
        } else {
            // -1 means no size override. The name and details take separate sizes.
            if (this.getTextSizeDp() != -1) {
                eventHolder.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getTextSizeDp());
                eventHolder.detailsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getTextSizeCode());
            }
        }

        String title = program.getChannelName();
        if (title == null)
            title = "";

        // Placeholder row for a service without EPG data
        boolean isDummy = "*****".equals(title);

        // The wide layout has no left table. It gets a combined time-and-date label, a
        // 1500-character description instead of 300, and the full-width progress bar.
        boolean isActionBar = eventHolder.leftTable == null;

        // The no-data row shows a waiting text and turns the timer button into a refresh button
        // for the service, found by its reference in any bouquet.
        if (isDummy) {
            eventHolder.dateLabel.setText("");

            if (eventHolder.timeLabel != null)
                eventHolder.timeLabel.setText("");

            eventHolder.detailsLabel.setText(R.string.waiting_on_update);
            eventHolder.movieMiniButton.setVisibility(View.GONE);
            eventHolder.nameLabel.setText(R.string.no_epg_data_dummy);

            String serviceRef = program.getServiceRef();
            setupRefreshButton(eventHolder.timerButton, DreamFragment.mainActivity, AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(serviceRef));
        } else {
            // Visibility is set in both branches because holders are recycled. Mode 3 hides the
            // left table (or the date label in the wide layout), mode 4 hides the left table but
            // keeps the wide layout's date, and every other mode shows them.
            if (EpgSingleFragment.selectedPosition == 3) {
                if (!isActionBar)
                    eventHolder.leftTable.setVisibility(View.GONE);
                else
                    eventHolder.dateLabel.setVisibility(View.GONE);
            } else {
                if (!isActionBar)
                    eventHolder.leftTable.setVisibility((EpgSingleFragment.selectedPosition != 4 ? View.VISIBLE : View.GONE));
                else
                    eventHolder.dateLabel.setVisibility(View.VISIBLE);
            }

            eventHolder.nameLabel.setText(title);

            // Both description parts are joined and truncated; an empty result falls back to the
            // localized no-description text.
            String description = AppSettings.combineAndTruncate(program.description1, program.description2, isActionBar ? 1500 : 300, false);
            if (description.length() == 0)
                description = noDescription;

            if (channel == null)
                eventHolder.detailsLabel.setText(program.getServiceName());
            else
                eventHolder.detailsLabel.setText(description);

            // Any exception while formatting times, progress or headers is caught, and the handler
            // clears only the time and date labels, so the row still gets its buttons, click
            // listeners and background.
            try {
                Date d = program.startTime;
                Date de = program.endTime;
                String time = DatabaseHelper.getTimeFormat().format(d);

                if (isActionBar) {
                    eventHolder.dateLabel.setText(time + " " + AppSettings.getInstanceWithContext(context8).formatDisplayDate(d, false, false, false, true, false));
                } else {
                    if (eventHolder.timeLabel != null)
                        eventHolder.timeLabel.setText(time);

                    eventHolder.dateLabel.setText(AppSettings.getInstanceWithContext(context8).formatDisplayDate(d, true, false, true, false, false));
                }

                // Progress is shown only when enabled, when now lies between start and end, and in
                // modes 0 and 1. Example: duration 5430 s gives max 90 after integer division; a
                // start 30 minutes ago gives progress 30.
                if (showProgress && isBetween(now, d, de) && EpgSingleFragment.selectedPosition <= 1) {
                    Integer totalDuration = program.durationSeconds / 60;

                    if (de != null) {
                        try {
                            // Failures while sizing the bar are swallowed, so the row is still
                            // made visible below.
                            eventHolder.progressBar.setMax(totalDuration);
                            eventHolder.progressBar.setProgress(minutesBetween(d, now));
                            if (isActionBar)
                                eventHolder.progressBar.getLayoutParams().width = progressWidthWide;
                            else
                                eventHolder.progressBar.getLayoutParams().width = progressWidth;
                        } catch (Exception ex) {
                        }
                    }


                    if (!isActionBar)
                        eventHolder.progressRow.setVisibility(View.VISIBLE);
                    else
                        eventHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    if (!isActionBar)
                        eventHolder.progressRow.setVisibility(View.GONE);
                    else
                        eventHolder.progressBar.setVisibility(View.GONE);
                }

                // Headers exist only in the layout with a left table that has a day label. Modes
                // 0, 4 and 5 use them; other modes hide both the label and the separator.
                if (eventHolder.dayLabel != null && !isActionBar) {
                    if (EpgSingleFragment.selectedPosition == 0 || EpgSingleFragment.selectedPosition == 4 || EpgSingleFragment.selectedPosition == 5) {
                        // Mode 5 groups by genre. A header appears when the genre differs from the
                        // one bound just before, and -1 never counts as a repeat. Example: genres
                        // 3, 3, 7 bound in order show, hide, show.
                        if (EpgSingleFragment.selectedPosition == 5) {
                            Integer genre = program.sortIndex;
                            int genreValue = -1;
                            if (genre != null)
                                genreValue = genre;

                            if (lastValue != -1 && lastValue == genreValue) {
                                eventHolder.dayLabel.setVisibility(View.GONE);
                            } else {
                                eventHolder.dayLabel.setText(AppSettings.getInstanceWithContext(context8).getGenreName(context8, genreValue, true));
                                eventHolder.dayLabel.setVisibility(View.VISIBLE);
                            }
                            lastValue = genreValue;
                        } else {
                            // A date header appears on the row bound after one that set the
                            // separator, and on every row in mode 4; the flag is cleared once it
                            // has been used.
                            if (nextDayShown || EpgSingleFragment.selectedPosition == 4) {
                                eventHolder.dayLabel.setText(AppSettings.getInstanceWithContext(context8).formatDisplayDate(d, false, false, false, false, true));
                                eventHolder.dayLabel.setVisibility(View.VISIBLE);
                                nextDayShown = false;
                            } else {
                                eventHolder.dayLabel.setVisibility(View.GONE);
                            }

                            // The separator marks an event whose start and end fall on different
                            // weekdays, or that ends exactly at midnight. Example: 23:30–00:15 and
                            // 22:00–00:00 both show it and make the next bound row show its date.
                            // Mode 4 never shows it.
                            if (d != null && de != null && (d.getDay() != de.getDay() || (de.getHours() == 0 && de.getMinutes() == 0)) && EpgSingleFragment.selectedPosition != 4) {
                                eventHolder.daySeparator.setVisibility(View.VISIBLE);
                                nextDayShown = true;
                            } else {
                                eventHolder.daySeparator.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        eventHolder.dayLabel.setVisibility(View.GONE);
                        eventHolder.daySeparator.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                if (!isActionBar)
                    if (eventHolder.timeLabel != null)
                        eventHolder.timeLabel.setText("");

                eventHolder.dateLabel.setText("");
            }

            Integer isMovieVal = program.movie;

            // The movie icon is used only when the setting allows it and the movie column is 1.
            boolean updateMovieButton = showMovieIcon && isMovieVal == 1;

            // progressPercent carries the cursor's timer column and is passed on as the timer
            // state.
            setupTimerButton(eventHolder.timerButton, program, program.progressPercent, updateMovieButton);

            if (isActionBar) {
                setupMovieButton(eventHolder.movieButton, updateMovieButton, program);
            } else
                setupMovieButton(eventHolder.movieMiniButton, updateMovieButton, program);

            setItemClickListeners(holder.itemView, program);
        }

        // Runs for normal and no-data rows alike; only the not-yet-loaded placeholder returned
        // earlier.
        updateItemBackground(holder.itemView, program);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout chosen by the caller decides whether holders get the left table, and so which
        // branch binding takes.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onPageLoaded(int page, List<Program> cachedPage) {
        // Only the first page triggers an update, and only when the smart_update preference is on
        // (default on). The task is queued at background priority; without a channel its name has
        // an empty suffix.
        if (page == 0) {
            ProfilePreferences prefs = ProfilePreferences.initialize(context8);
            String keyUpdate = prefs.resolveKey("smart_update");
            if (prefs.getPrefs().getBoolean(keyUpdate, true)) {
                TaskManager.getInstanceForContext(context8).addTask(new DataUpdateTask("EPG Update " + (channel != null ? channel.serviceName : ""), Task.Priority.BACKGROUND, channel, false, false, false, true, false));
            }
        }
    }

    public SingleEpgAdapter(Context context, int layoutId, Activity activity, EpgItem channel, ServiceList filter, DreamFragment listener, RecyclerView recyclerView, boolean isGenre, String listName, DiffUtil.ItemCallback<Program> diffCallback, boolean forceRefresh, BaseEpgPagerAdapter dualPage, int currentEpgMode) {
        super(activity, listener, recyclerView, diffCallback, dualPage, currentEpgMode);


        new StringBuilder("SingleRecylerViewAdapter created ").append(recyclerView != null ? (Object) Integer.valueOf(recyclerView.getId()) : "").append("/ ").append(isGenre).toString();

        this.listName = listName;
        this.channel = channel;
        this.filter = filter;
        this.context8 = context;
        this.layoutId = layoutId;

        // The localized suffix gets a separating space only when the resource is not empty.
        this.oclockSuffix = context.getString(R.string.oclock);
        if (this.oclockSuffix.length() != 0)
            this.oclockSuffix = new StringBuilder().append(this.oclockSuffix).append(" ").toString();

        this.noDescription = context.getString(R.string.no_desc);

        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        String keyProgress = prefs.resolveKey("check_show_progress");
        // Progress bars are on unless the preference turns them off.
        showProgress = prefs.getPrefs().getBoolean(keyProgress, true);

        now = new Date();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int hour;
        int minutes;

        ProfilePreferences primeTimePrefs = ProfilePreferences.initialize(context);
        String primeTimeKey = primeTimePrefs.resolveKey("prime_time");
        // Prime time is stored as a timestamp, and only its hour and minute are used. Example: a
        // stored 21:45 gives 1305. A missing or zero value keeps 20:15.
        long millis = primeTimePrefs.getPrefs().getLong(primeTimeKey, 0);
        if (millis > 0) {
            Calendar calendarPrimeTime = new GregorianCalendar();
            calendarPrimeTime.setTimeInMillis(millis);
            hour = calendarPrimeTime.get(Calendar.HOUR_OF_DAY);
            minutes = calendarPrimeTime.get(Calendar.MINUTE);
            primeTimeMinutes = 60 * hour + minutes;
        }

        progressWidth = AppSettings.getInstance().getScreenWidth() - AppSettings.dpToPx(150);
        progressWidthWide = AppSettings.getInstance().getScreenWidth();

        // Genre lists start loading at once, passing the caller's forceRefresh.
        if (isGenre)
            loadFirstVisiblePage(null, null, forceRefresh);
    }

    @Override
    public Drawable getItemBackground(Program event) {
        if (event == null)
            return null;
        Date start = event.startTime;
        Date end = event.endTime;
        // An event is prime time when it starts at or before the prime minute and either ends
        // after it or ends at an earlier hour than it started, meaning it runs past midnight.
        // Example with 1215: 20:00–21:00 yes, 19:00–00:30 yes, 21:00–22:00 no. A missing start or
        // end gives no highlight.
        boolean isPrimeTime = start != null && end != null && ((start.getHours() * 60 + start.getMinutes() <= primeTimeMinutes && (end.getHours() * 60 + end.getMinutes() > primeTimeMinutes || end.getHours() < start.getHours())));
        // The highlight applies only in mode 0.
        if (isPrimeTime && EpgSingleFragment.selectedPosition == 0)
            return AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getThemeDrawable(R.attr.list_prime);

        return null;
    }

    @Override
    public int getContextMenuRes() {
        return R.menu.menu_actionbar_baseepg;
    }

    @Override
    public int getEmptyTextRes() {
        return R.string.no_data_epgsingle;
    }

    @Override
    public boolean isSelectionMode() {
        return true;
    }

    /**
     * Carried from one bind to the next, so header decisions depend on the row bound just before:
     * the day flag is set by a separator row, and the last genre is -1 until a genre row is bound.
     */
    public boolean nextDayShown = false;
    public int lastValue = -1;

    @Override
    public Program createItem(Cursor cursor, EmptyMarker columnsObj) {
        Program event = new Program();
        ColumnIndices columns = (ColumnIndices) columnsObj;
        // Columns map to Program fields as follows: currenttime to channelId, title to the
        // displayed name, eventid to title, timer to progressPercent and genre to sortIndex.
        event.channelId = cursor.getString(columns.currentTimeIndex);
        event.setChannelName(cursor.getString(columns.titleIndex));
        event.setDescription1(cursor.getString(columns.descriptionIndex));
        event.setDescription2(cursor.getString(columns.descriptionExtendedIndex));
        event.title = cursor.getString(columns.eventIdIndex);
        event.linkedProgram = null;
        event.movie = cursor.getInt(columns.movieIndex);
        event.progressPercent = cursor.getInt(columns.timerIndex);
        event.sortIndex = cursor.getInt(columns.genreIndex);

        // A fixed channel supplies the service for every row. Otherwise the row's own servicename
        // and serviceref columns are read by name.
        if (channel != null) {
            event.setServiceName(channel.serviceName);
            event.setServiceRef(channel.getServiceRef());
        } else {
            event.setServiceName(cursor.getString(cursor.getColumnIndexOrThrow("servicename")));
            event.setServiceRef(cursor.getString(cursor.getColumnIndexOrThrow("serviceref")));
        }

        try {
            // A start or end that fails to parse is skipped, leaving that time unset. Binding then
            // either fails and clears the labels or, for a missing end, skips the progress values.
            event.setStartTime(parseStart(cursor.getString(columns.startIndex)));
        } catch (ParseException e) {
        }

        event.setDurationMinutes(cursor.getString(columns.durationIndex));

        try {
            event.setEndTime(parseStart(cursor.getString(columns.endIndex)));
        } catch (ParseException e) {
        }

        // The rating code is set from the event's own computed hash once all other fields are
        // filled.
        event.setRatingCode(event.computeHash());

        return event;
    }

    @Override
    public Cursor queryCursor() {
        // Mode 0 sets every flag false. Example: mode 3 gives true, true, false, false, false.
        // Mode 4 clears the first two flags and sets the fourth; mode 5 sets the last.
        boolean isPlayingOrRecording = EpgSingleFragment.selectedPosition > 0 && EpgSingleFragment.selectedPosition != 4;
        boolean isRecording = EpgSingleFragment.selectedPosition > 1 && EpgSingleFragment.selectedPosition != 4;
        boolean isRecent = EpgSingleFragment.selectedPosition == 2;
        return AppSettings.getInstanceWithContext(context).database.getEventsByBouquet(channel, filter, isPlayingOrRecording, isRecording, isRecent, EpgSingleFragment.selectedPosition == 4, EpgSingleFragment.selectedPosition == 5);
    }

    /**
     * Views whose ids are absent from the inflated layout stay null. A null left table marks the
     * wide layout, and binding null-checks only some of the others.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {

        public TextView nameLabel;
        public TextView timeLabel;
        public TextView dateLabel;
        public TextView detailsLabel;
        public ImageButton timerButton;
        public ImageButton movieButton;
        public ImageButton movieMiniButton;
        public TableLayout leftTable;
        public ProgressBar progressBar;
        public TableRow progressRow;
        public TextView dayLabel;
        public View daySeparator;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);

            nameLabel = itemView.findViewById(R.id.eventNameLabel);
            timeLabel = itemView.findViewById(R.id.eventTimeLabel);
            dateLabel = itemView.findViewById(R.id.eventDateLabel);
            detailsLabel = itemView.findViewById(R.id.eventDetailsLabel);
            movieMiniButton = itemView.findViewById(R.id.imageButtonMovieMini);
            movieButton = itemView.findViewById(R.id.imageButtonMovie);
            timerButton = itemView.findViewById(R.id.imageButtonTimer);
            leftTable = itemView.findViewById(R.id.tableLayoutLeft);
            progressBar = itemView.findViewById(R.id.progressBarEvent);
            progressRow = itemView.findViewById(R.id.tableRowProgressList);
            daySeparator = itemView.findViewById(R.id.dayseparator);
            dayLabel = itemView.findViewById(R.id.textviewDay);
        }
    }
}
