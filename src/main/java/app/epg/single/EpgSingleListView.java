/*
 * Binds a cursor of EPG events to list rows for the single-channel EPG screen. The fragment's
 * static selectedPosition chooses both the query filters and which parts of a row are shown. Rows
 * are loaded by EpgLoadTask, which runs queryCursor off the UI thread and hands the cursor to
 * changeCursor, so the constructor (with loadNow) and scrollTo are the points that fill the list.
 * createItemInfo caches view lookups and column indexes in an EpgViewHolder, which bindView and
 * readEvent then read. The now field is reset on every load and drives the progress bars, and
 * showDaySeparator carries state from one bound row to the next.
 */
package app.epg.single;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Marker;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.DataUpdateClickListener;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.NoOpClickListener;
import app.epg.list.SelectClickListener;
import app.epg.list.SelectLongClickListener;
import app.task.DataUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import org.apache.commons.lang3.time.DateUtils;

public class EpgSingleListView extends EpgCursorAdapter {

    /**
     * Read from the check_show_progress preference, defaulting to true; bindView shows no progress
     * bar while it is false.
     */
    public boolean showProgress;

    /**
     * Prime time as minutes since midnight, compared in getBackgroundFor against event start and
     * end written the same way. It keeps this default when the prime_time preference is absent or
     * 0.
     */
    public int primeTimeMinutes = 1215;

    /**
     * Text put after the start time in each row. The constructor sets it to the oclock string plus
     * a space, or leaves it empty when that string is empty.
     */
    public String timeSuffix = " ";

    /**
     * Time of the latest load. Progress bars are measured against this value, not the clock at
     * bind time, so a bar only advances after another load.
     */
    public Date now;

    /**
     * Set by a row whose event crosses midnight, so that the next row bound shows its day label;
     * that row then clears it. This relies on rows being bound in list order.
     */
    public boolean showDaySeparator = false;

    /**
     * Channel whose events are listed. When it is null, rows show service names instead of
     * descriptions and readEvent leaves the service fields unset.
     */
    public final EpgItem service;

    public final ServiceList serviceList;

    public final TextView emptyView;

    public final Context viewContext;

    public EpgSingleListView(Context context, int layoutId, Cursor cursor, String[] from, int[] to, int flags, Activity activity, EpgItem serviceItem, ServiceList serviceList, DreamFragment dreamFragment, View view, TextView textView, boolean loadNow, String query) {
        // No cursor is given to the superclass, so rows appear only after an EpgLoadTask delivers
        // one. With loadNow false the list stays empty until scrollTo runs.
        super(context, layoutId, null, from, to, flags, activity, dreamFragment, null, null, 0);
        this.query = query;
        this.service = serviceItem;
        this.serviceList = serviceList;
        this.emptyView = null;
        this.viewContext = context;
        String string = context.getString(R.string.oclock);
        this.timeSuffix = string;
        // For an oclock text "h" the suffix becomes "h ". An empty text leaves the suffix empty
        // rather than a lone space.
        if (string.length() != 0) {
            this.timeSuffix = MessageUtils.appendTwoStrings(new StringBuilder(), this.timeSuffix, " ");
        }
        ProfilePreferences preferences = ProfilePreferences.initialize(context);
        String progressKey = preferences.resolveKey("check_show_progress");
        this.showProgress = preferences.getPrefs().getBoolean(progressKey, true);
        this.now = new Date();
        ProfilePreferences preferences2 = ProfilePreferences.initialize(context);
        String primeTimeKey = preferences2.resolveKey("prime_time");
        // The preference holds epoch milliseconds; only its hour and minute in the default time
        // zone are used.
        long primeTime = preferences2.getPrefs().getLong(primeTimeKey, 0L);
        if (primeTime > 0) {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTimeInMillis(primeTime);
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so a stored time of 21:00 gives 21 * 60
            // + 0 = 1260.
            this.primeTimeMinutes = gregorianCalendar.get(11) * 60;
            this.primeTimeMinutes += gregorianCalendar.get(12);
        }
        if (loadNow) {
            // Queries in the background and swaps the cursor in on completion.
            this.loadTask = new EpgLoadTask(this, this.context, serviceItem, serviceList);
            this.loadTask.execute();
        }
    }

    @Override
    public Drawable getBackgroundFor(Program event) {
        if (event != null) {
            Date startTime = event.startTime;
            Date endTime = event.endTime;
            // An event is in prime time if it starts before the prime time and ends after it (or past midnight)
            boolean primeTime = startTime != null && endTime != null
                    && (startTime.getHours() * 60) + startTime.getMinutes() <= this.primeTimeMinutes
                    && ((endTime.getHours() * 60) + endTime.getMinutes() > this.primeTimeMinutes || endTime.getHours() < startTime.getHours());
            // The highlight is only applied while the selected position is 0. With
            // primeTimeMinutes 1260, an event from 20:30 to 22:00 (1230 to 1320) qualifies. So
            // does one from 20:00 to 00:30, because its end hour 0 is below its start hour 20. One
            // starting at 21:30 (1290) does not.
            if (primeTime && EpgSingleFragment.selectedPosition == 0) {
                return AppSettings.getInstance(this.activity).getThemeDrawable(R.attr.list_prime);
            }
        }
        return null;
    }

    @Override
    public Cursor queryCursor() {
        // Resets now at load time so the progress bars match the loaded rows.
        this.now = new Date();
        int position = EpgSingleFragment.selectedPosition;
        // The selected position maps to three flags: 0 gives false, false, false; 1 gives true,
        // false, false; 2 gives true, true, true; 3 and 4 give true, true, false.
        return AppSettings.getInstance(this.context).database.getEventsByBouquet(this.service, this.serviceList, position > 0, position > 1, position == 2, false, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // The holder is cast to EpgViewHolder, whose column indexes createItemInfo fills.
        EpgViewHolder holder = (EpgViewHolder) getViewHolder(view, cursor);
        // The Program is built before either branch, so both row kinds pass it to
        // updateItemBackground at the end.
        Program item = readEvent(cursor, holder);
        String title = cursor.getString(holder.titleColumn);
        if (title == null) {
            title = "";
        }
        // A title of five asterisks marks a row without EPG data. It is drawn as a waiting row
        // with a refresh button instead of an event.
        boolean placeholder = "*****".equals(title);
        // Layouts without the left table count as compact. There, time and date share dateLabel,
        // the progress bar is toggled directly and day separators are skipped.
        boolean compact = holder.leftTable == null;
        if (placeholder) {
            holder.dateLabel.setText("");
            TextView textView = holder.timeLabel;
            if (textView != null) {
                textView.setText("");
            }
            holder.detailsLabel.setText(R.string.waiting_on_update);
            holder.movieButton.setVisibility(8);
            holder.nameLabel.setText(R.string.no_epg_data_dummy);
            String serviceRef = cursor.getString(holder.serviceRefColumn);
            ImageButton imageButton = holder.timerButton;
            Activity currentActivity = this.activity;
            // The channel is looked up by the row's service reference across all bouquets, and the
            // refresh button starts a data update for it.
            EpgItem channel = AppSettings.getInstance(this.context).findServiceAnyBouquet(serviceRef);
            if (imageButton != null) {
                imageButton.setVisibility(0);
                imageButton.setImageDrawable(AppSettings.getInstance(this.context).getThemeDrawable(R.attr.icon_actionbar_refresh));
                imageButton.setColorFilter(AppSettings.getInstance(this.context).getColor2(R.attr.colorListIconTimer));
                imageButton.setOnClickListener(new DataUpdateClickListener(this, currentActivity, channel));
                imageButton.setVisibility(0);
            }
            // Tapping the waiting row itself does nothing; only the refresh button acts.
            view.setOnClickListener(new NoOpClickListener(this));
        } else {
            // Position 3 hides the date column (dateLabel in compact rows, the whole left table
            // otherwise). Every other position shows it again, which a recycled row needs.
            if (EpgSingleFragment.selectedPosition == 3) {
                if (compact) {
                    holder.dateLabel.setVisibility(8);
                } else {
                    holder.leftTable.setVisibility(8);
                }
            } else if (compact) {
                holder.dateLabel.setVisibility(0);
            } else {
                holder.leftTable.setVisibility(0);
            }
            holder.nameLabel.setText(title);
            // Description and extended text are combined and truncated to 1500 characters in
            // compact rows and 300 otherwise. An empty result falls back to the no_desc string.
            String description = AppSettings.combineAndTruncate(cursor.getString(holder.descriptionColumn), cursor.getString(holder.extendedColumn), compact ? 1500 : 300, false);
            if (description.length() == 0) {
                description = context.getString(R.string.no_desc);
            }
            // Without a fixed service the list mixes channels, so the details line names the
            // service and the description is not shown.
            if (this.service == null) {
                holder.detailsLabel.setText(cursor.getString(holder.serviceNameColumn));
            } else {
                holder.detailsLabel.setText(description);
            }
            try {
                // Start and end are parsed with the database's own date-time pattern. A failure
                // jumps to the catch below, which blanks time and date and skips progress and day
                // separators.
                Date startDate = DateUtils.parseDate(cursor.getString(holder.startColumn), DatabaseHelper.getDateTimeFormat().getPattern());
                Date endDate = DateUtils.parseDate(cursor.getString(holder.endColumn), DatabaseHelper.getDateTimeFormat().getPattern());
                // The time text is the formatted start, a space, then timeSuffix; compact rows
                // append the display date to it.
                String format = DatabaseHelper.getTimeFormat().format(startDate) + " " + this.timeSuffix;
                if (compact) {
                    TextView dateLabel = holder.dateLabel;
                    StringBuilder sb = new StringBuilder();
                    sb.append(format);
                    sb.append(AppSettings.getInstance(context).formatDisplayDate(startDate, false, false, false, true, false));
                    dateLabel.setText(sb.toString());
                } else {
                    holder.timeLabel.setText(format);
                    holder.dateLabel.setText(AppSettings.getInstance(context).formatDisplayDate(startDate, true, false, true, false, false));
                }
                // The bar shows only when progress is enabled, isInRange holds for now between
                // start and end, and the selected position is 0 or 1.
                if (this.showProgress && isInRange(this.now, startDate, endDate) && EpgSingleFragment.selectedPosition <= 1) {
                    String duration = cursor.getString(holder.durationColumn);
                    if (duration != null && endDate != null) {
                        try {
                            // Max is the duration column as an integer and progress is
                            // minutesBetween(start, now). For example, 30 against a max of 90
                            // fills a third. A non-numeric duration throws, is swallowed, and
                            // leaves the bar's earlier values.
                            holder.progressBar.setMax(Integer.parseInt(duration));
                            holder.progressBar.setProgress(minutesBetween(startDate, this.now));
                        } catch (Exception ignored) {
                        }
                    }
                    if (compact) {
                        holder.progressBar.setVisibility(0);
                    } else {
                        holder.progressRow.setVisibility(0);
                    }
                } else if (compact) {
                    holder.progressBar.setVisibility(8);
                } else {
                    holder.progressRow.setVisibility(8);
                }
                if (!compact) {
                    // Day labels and separators apply only to non-compact rows at positions 0 and
                    // 4; elsewhere both are hidden.
                    if (EpgSingleFragment.selectedPosition == 0 || EpgSingleFragment.selectedPosition == 4) {
                        // A flag left set by the previous row turns this row's day label on and
                        // consumes the flag.
                        if (this.showDaySeparator && startDate != null) {
                            holder.dayLabel.setText(AppSettings.getInstance(context).formatDisplayDate(startDate, false, false, false, false, true));
                            holder.dayLabel.setVisibility(0);
                            this.showDaySeparator = false;
                        } else {
                            holder.dayLabel.setVisibility(8);
                        }
                        // An event crosses into a new day if start and end weekdays differ or it
                        // ends exactly at 00:00. For example, 23:30 to 00:15 shows the separator
                        // below this row and sets the flag for the next row.
                        if (startDate != null && endDate != null && (startDate.getDay() != endDate.getDay() || (endDate.getHours() == 0 && endDate.getMinutes() == 0))) {
                            holder.daySeparator.setVisibility(0);
                            this.showDaySeparator = true;
                        } else {
                            holder.daySeparator.setVisibility(8);
                        }
                    } else {
                        holder.dayLabel.setVisibility(8);
                        holder.daySeparator.setVisibility(8);
                    }
                }
            } catch (ParseException ignored) {
                if (!compact) {
                    holder.timeLabel.setText("");
                }
                holder.dateLabel.setText("");
            }
            // The movie icon shows only when movie icons are enabled and the movie column is 1.
            Integer movie = Integer.valueOf(cursor.getInt(holder.movieColumn));
            boolean showMovie = this.showMovieIcons && movie.intValue() == 1;
            ImageButton timerButton = holder.timerButton;
            cursor.getInt(holder.timerColumn);
            setupTimerButton(timerButton, item);
            setupMovieButton(holder.movieButton, showMovie, item);
            // Tap and long press both act on the Program read above, through the select listeners.
            view.setOnClickListener(new SelectClickListener(this, item));
            view.setOnLongClickListener(new SelectLongClickListener(this, item));
        }
        updateItemBackground(view, item);
    }

    @Override
    public void scrollTo(int index) {
        // The index is only logged. The method saves the list position under the query key and
        // reloads, and EpgLoadTask restores that position afterwards.
        AppSettings.log("RefreshCursor EPGSingleListView called for index " + index, false, false, false);
        this.now = new Date();
        this.listener.savePositionFor((ListView) this.listView, this.query);
        this.loadTask = new EpgLoadTask(this, this.context, this.service, this.serviceList);
        this.loadTask.execute();
    }

    @Override
    public String getDateText() {
        return this.viewContext.getString(R.string.prev_event_epg);
    }

    @Override
    public String getChannelName() {
        return this.viewContext.getString(R.string.next_event_epg);
    }

    @Override
    public Program readEvent(Cursor cursor, Marker marker) {
        Program program = new Program();
        EpgViewHolder viewHolder = (EpgViewHolder) marker;
        // Cursor columns are copied into Program fields as mapped here.
        program.channelId = cursor.getString(viewHolder.currentTimeColumn);
        program.setChannelName(cursor.getString(viewHolder.titleColumn));
        program.setDescription1(cursor.getString(viewHolder.descriptionColumn));
        program.setDescription2(cursor.getString(viewHolder.extendedColumn));
        program.title = cursor.getString(viewHolder.eventIdColumn);
        program.sortIndex = cursor.getInt(viewHolder.genreColumn);
        program.linkedProgram = null;
        EpgItem serviceItem = this.service;
        // Service name and reference come from the adapter's fixed service, not from the row, so
        // they stay unset in multi-channel lists.
        if (serviceItem != null) {
            program.setServiceName(serviceItem.description);
            program.setServiceRef(this.service.getServiceRef());
        }
        // Start or end times that fail to parse leave those fields unset instead of failing the
        // row.
        try {
            program.setStartTime(parseDate(cursor.getString(viewHolder.startColumn)));
        } catch (ParseException ignored) {
        }
        program.setDurationMinutes(cursor.getString(viewHolder.durationColumn));
        try {
            program.setEndTime(parseDate(cursor.getString(viewHolder.endColumn)));
        } catch (ParseException ignored) {
        }
        // The rating code is computed from the Program after all other fields are set.
        program.setRatingCode(program.computeHash());
        return program;
    }

    @Override
    public Marker createItemInfo(Cursor cursor, View view) {
        EpgViewHolder viewHolder = new EpgViewHolder();
        // With a null view only the column indexes are filled, which is all readEvent reads.
        if (view != null) {
            viewHolder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
            viewHolder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
            viewHolder.dateLabel = (TextView) view.findViewById(R.id.eventDateLabel);
            viewHolder.detailsLabel = (TextView) view.findViewById(R.id.eventDetailsLabel);
            viewHolder.movieButton = (ImageButton) view.findViewById(R.id.imageButtonMovie);
            viewHolder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
            viewHolder.leftTable = (TableLayout) view.findViewById(R.id.tableLayoutLeft);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarEvent);
            viewHolder.progressRow = (TableRow) view.findViewById(R.id.tableRowProgressList);
            viewHolder.daySeparator = view.findViewById(R.id.dayseparator);
            viewHolder.dayLabel = (TextView) view.findViewById(R.id.textviewDay);
        }
        // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks any of these
        // columns, so getEventsByBouquet has to return all of them.
        viewHolder.idColumn = cursor.getColumnIndexOrThrow("_id");
        viewHolder.titleColumn = cursor.getColumnIndexOrThrow("title");
        viewHolder.startColumn = cursor.getColumnIndexOrThrow("start");
        viewHolder.endColumn = cursor.getColumnIndexOrThrow("end");
        viewHolder.durationColumn = cursor.getColumnIndexOrThrow("duration");
        viewHolder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
        viewHolder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
        viewHolder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
        viewHolder.extendedColumn = cursor.getColumnIndexOrThrow("description_extended");
        viewHolder.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
        viewHolder.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");
        viewHolder.movieColumn = cursor.getColumnIndexOrThrow("movie");
        viewHolder.timerColumn = cursor.getColumnIndexOrThrow("timer");
        viewHolder.genreColumn = cursor.getColumnIndexOrThrow("genre");
        return viewHolder;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_actionbar_baseepg;
    }

    /**
     * Holds only the owner; the query takes its service, bouquet and position from the owner's
     * fields when it runs.
     */
    public static class EpgLoadTask extends AsyncTask {

        public final EpgSingleListView owner;

        public Cursor loadedCursor;

        public EpgLoadTask(EpgSingleListView owner, Context context, EpgItem service, ServiceList bouquet) {
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Runs off the UI thread; the cursor is kept in a field for onPostExecute rather than
            // returned.
            this.loadedCursor = this.owner.queryCursor();
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            EpgSingleListView adapter = this.owner;
            Cursor cursor = this.loadedCursor;
            // loadTask is cleared whether or not a cursor arrived.
            adapter.loadTask = null;
            if (cursor != null) {
                adapter.changeCursor(cursor);
                // Restores the position saved by scrollTo under the list's id and query. A
                // negative value means none is stored, and the list keeps the position
                // changeCursor leaves.
                int position = adapter.listener.getListPosition(((ListView) adapter.listView).getId(), adapter.query);
                if (position >= 0) {
                    ((ListView) adapter.listView).setSelectionFromTop(position, 0);
                    adapter.listener.updateSwipeForView((ListView) adapter.listView);
                }
                TextView textView = adapter.emptyView;
                if (textView != null) {
                    textView.setText(adapter.activity.getString(R.string.no_data_epgsingle));
                }
                AppSettings.getInstance(adapter.viewContext);
                // An empty result with auto update enabled queues a background DataUpdateTask for
                // the service, named "EPG Update " plus its description.
                if (AppSettings.autoUpdateEnabled && cursor.getCount() == 0) {
                    TaskManager taskManager = TaskManager.getInstanceForContext(adapter.viewContext);
                    StringBuilder name = MessageUtils.startBuilder("EPG Update ");
                    name.append(adapter.service != null ? adapter.service.description : "");
                    taskManager.addTask(new DataUpdateTask(name.toString(), Task.Priority.BACKGROUND, adapter.service, false, false, false, true, false));
                }
            }
        }
    }
}
